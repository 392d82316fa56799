/*
 * Checks PluginGooglePlus's sign-in command 4 and push command 3, with Play Services installed and
 * one Google account on the device. A sign-in starts AccountPickerActivity for a result. send
 * idles the main looper after each command, so posted work runs before the asserts. Push tokens
 * come from a task on AsyncTask.SERIAL_EXECUTOR, which two tests hold or drain to fix the order of
 * results.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PluginGooglePlusTest extends HostTest {
	/**
	 * Loaded by the first send, or directly where a test must configure it or leave the looper
	 * idle.
	 */
	InterfacePlugin plus;

	@Override
	protected void beforeStart() {
		// This runs before onCreate, so the plug-ins already see the Play Services package and the
		// account when the activity starts.
		install(GooglePlayServicesUtil.GMS_PACKAGE);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.test", "com.google"));
	}

	void send(int requestCode, int opt, String json) throws Exception {
		if (plus == null) {
			plus = PluginUtils.loadPlugin("com/velverel/plugin/PluginGooglePlus");
		}
		// A null json is passed on as null details, not as an empty object.
		plus.sendCommand(requestCode, opt, json == null ? null : new JSONObject(json));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The account picker the plug-in started, where the user picks the device's account. */
	void pickAccount() {
		// peek leaves the started intent queued, so answer can still take it afterwards.
		Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(AccountPickerActivity.class.getName(), started.getComponent().getClassName());
		// The picker activity runs on that intent. Clicking row 0 picks the account added in
		// beforeStart and sets the picker's result code, which is handed back to the game
		// activity.
		ListActivity picker = Robolectric.buildActivity(AccountPickerActivity.class, started).setup().get();
		picker.getListView().performItemClick(null, 0, 0);
		answer(shadowOf(picker).getResultCode(), null);
	}

	@Test
	public void signsInThroughTheAccountPicker() throws Exception {
		// Offline the connect fails with nothing to resolve; once online a new sign-in connects.
		ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		send(0, 4, null);
		expect(0, 4, "{\"code\":1}");
		shadowOf(network).setActiveNetworkInfo(online);
		send(1, 4, null);
		pickAccount();
		String id = expect(1, 0, null).details;
		// The answer holds only an id field made of digits.
		assertTrue(id, id.matches("\\{\"id\":\"\\d+\"\\}"));
		send(2, 4, "{\"click\":true}");
		// A click sign-in while already connected answers the same id.
		expect(2, 0, id);
	}

	@Test
	public void makesAndDeletesThePushToken() throws Exception {
		plus = PluginUtils.loadPlugin("com/velverel/plugin/PluginGooglePlus");
		plus.changeConfigs(new JSONObject("{\"SenderId\":\"sender-7\"}"));
		// A sign-in still connecting when the push command comes keeps its own turn.
		plus.sendCommand(2, 4, null);
		send(3, 3, "{\"init\":true}");
		String token = expect(3, 0, null).details;
		// The token starts with the package name and the configured SenderId.
		assertTrue(token, token.startsWith(activity.getPackageName() + ":sender-7:"));
		pickAccount();
		// The push answers first; picking the account then completes the earlier sign-in, request
		// 2.
		expect(2, 0, null);
		// The plug-in frees its slot on the token task's thread after it reports.
		FutureTask<Void> taskEnded = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(taskEnded);
		// The empty task runs only after every earlier task on the serial executor, so a return
		// within five seconds means the token task has finished.
		taskEnded.get(5, TimeUnit.SECONDS);
		send(4, 3, "{\"delete\":true}");
		// Deleting answers the token that was made.
		expect(4, 0, token);
	}

	@Test
	public void answersCancelSignOutRevokeAndBusy() throws Exception {
		send(10, 4, null);
		send(11, 4, null);
		expect(11, 2, null);
		answer(Activity.RESULT_CANCELED, null);
		// A second sign-in while one is open is refused with 2. Cancelling the picker then answers
		// the first with 2 as well.
		expect(10, 2, null);

		send(12, 4, null);
		pickAccount();
		expect(12, 0, null);
		send(13, 4, "{\"logout\":true}");
		expect(13, 0, null);
		send(14, 4, null);
		pickAccount();
		expect(14, 0, null);
		send(15, 4, "{\"signout\":true}");
		expect(15, 0, null);
		send(16, 4, null);
		pickAccount();
		// Both logout and signout answer 0 and leave the plug-in able to sign in again through the
		// picker.
		expect(16, 0, null);
	}

	@Test
	public void withoutPlayServicesFailsOrOffersTheInstall() throws Exception {
		shadowOf(activity.getPackageManager()).removePackage(GooglePlayServicesUtil.GMS_PACKAGE);
		// The package is removed after start and the activity passes through pause and resume.
		// Both commands then fail with 4.
		game.pause().resume();
		send(20, 4, null);
		expect(20, 4, "{\"code\":1}");
		send(21, 3, "{\"init\":true}");
		expect(21, 4, "{\"code\":1}");

		send(22, 4, "{\"click\":true}");
		send(23, 3, "{\"init\":true}");
		expect(23, 4, "{\"code\":1}");
		// A click sign-in without Play Services does not answer yet, while the next push fails
		// with 4. The alert's positive button starts an ACTION_VIEW activity for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
		install(GooglePlayServicesUtil.GMS_PACKAGE);
		// Installing before answering that activity lets sign-in 22 go on to the picker and answer
		// 0.
		answer(Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		pickAccount();
		expect(22, 0, null);
	}

	@Test
	public void answersAPushCommandWithNeitherFlagAndBusy() throws Exception {
		send(30, 3, "{}");
		// A push with neither init nor delete answers 1 at once.
		expect(30, 1, "{\"code\":2}");
		// The token task queues behind one that holds the executor, so the push stays pending.
		final CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
		});
		// plus is already loaded by the first send in this test.
		plus.changeConfigs(new JSONObject("{\"SenderId\":\"sender-7\"}"));
		send(31, 3, "{\"init\":true}");
		send(32, 3, "{\"delete\":true}");
		expect(32, 2, null);
		hold.countDown();
		// delete is refused with 2 while init waits in the queue. Releasing the latch lets the
		// token task run and answer 31.
		expect(31, 0, null);
	}
}
