/*
 * Checks PluginFacebook's share command 1 and user command 4 against com.facebook.Session. Each
 * flow that needs a login starts an activity for a result with Session.ACTION_LOGIN. The test
 * answers it through HostTest.answer, passing an account JSON extra. Then rtype picks which user
 * data comes back, and logout ends the session.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.velverel.lib.AlphaProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class PluginFacebookTest extends HostTest {
	static final String ACCOUNT = "{\"id\":\"1001\",\"name\":\"Ada\",\"email\":\"ada@example.test\",\"friends\":["
			+ "{\"id\":\"2\",\"name\":\"Bo\",\"picture\":\"https://img.example.test/2.png\"},{\"id\":\"3\",\"name\":\"Cy\"}]}";
	/**
	 * This is loaded by the first send, so beforeStart can reset the session before any plug-in
	 * command runs.
	 */
	InterfacePlugin facebook;

	@Override
	protected void beforeStart() {
		// It runs before the activity's onCreate, so no session left by an earlier test is active
		// when the plug-ins start.
		Session.setActiveSession(null);
	}

	void send(int requestCode, int func, String params) throws Exception {
		if (facebook == null) {
			facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
		}
		facebook.sendCommand(requestCode, func, new JSONObject(params));
	}

	/** The user signs in on the sign-in screen with the account, granting what it asks. */
	IntentForResult signIn() {
		// This answers the next activity started for a result with RESULT_OK and the account under
		// the extra account. The returned screen lets callers read the permissions it asked for.
		IntentForResult screen = answer(Activity.RESULT_OK, new Intent().putExtra("account", ACCOUNT));
		assertEquals(Session.ACTION_LOGIN, screen.intent.getAction());
		return screen;
	}

	@Test
	public void sharesThroughTheWebFeedDialog() throws Exception {
		// Logging out with nothing signed in still answers 0.
		send(0, 4, "{\"logout\":true}");
		expect(0, 0, null);
		facebook.changeConfigs(new JSONObject("{\"needPublish\":true}"));
		send(1, 1, "{\"text\":\"Level 5!\",\"url\":\"https://game.example.test/\",\"image\":\"file:///x.png\"}");
		// With needPublish set, the login asks for publish_actions alone.
		assertEquals("[publish_actions]", signIn().intent.getStringArrayListExtra("permissions").toString());
		Dialog feed = ShadowDialog.getLatestDialog();
		// The feed dialog's message joins text and url with a newline; the image is not part of
		// it.
		assertEquals("Level 5!\nhttps://game.example.test/", ((TextView) feed.findViewById(android.R.id.message)).getText().toString());
		feed.findViewById(android.R.id.button1).performClick();
		// The post id comes back as details, starting with the user id 1001 and an underscore.
		assertTrue(expect(1, 0, null).details.startsWith("1001_"));
	}

	@Test
	public void signsInAndAnswersTheUser() throws Exception {
		send(2, 4, "{\"rtype\":1}");
		// A plain sign-in asks for user_friends and email, in that order.
		assertEquals("[user_friends, email]", signIn().intent.getStringArrayListExtra("permissions").toString());
		JSONObject user = new JSONObject(expect(2, 0, null).details);
		assertEquals("1001 Ada ada@example.test", user.getString("id") + " " + user.getString("name") + " " + user.getString("email"));
		// rtype 1 answers id, name and email, but no friends list.
		assertFalse(user.has("friends"));
	}

	@Test
	public void signsOut() throws Exception {
		send(3, 4, "{\"rtype\":0}");
		signIn();
		// rtype 0 answers just the user id.
		expect(3, 0, "1001");
		send(4, 4, "{\"logout\":true}");
		expect(4, 0, null);
		// After logout the session is null, and the next rtype 0 starts the login screen again.
		assertNull(Session.getActiveSession());
		send(5, 4, "{\"rtype\":0}");
		assertEquals(Session.ACTION_LOGIN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void nativeDialogAnswersEachShareByItsGesture() throws Exception {
		// With the app package installed, each share starts an activity for a result whose extras
		// carry description and link.
		install(FacebookDialog.FACEBOOK_APP);
		String[] answers = { "post", "cancel", null, "error" };
		// The gesture maps to the expected code. post gives 0, cancel gives 2, no completion gives
		// 4, and error gives 4 with the exception text. For example, i = 2 sends didComplete false
		// with no gesture, and the expected result is 4.
		int[] codes = { 0, 2, 4, 4 };
		for (int i = 0; i < answers.length; i++) {
			send(10 + i, 1, "{\"text\":\"share " + i + "\"}");
			if (i == 0) {
				// Only the first share signs in; the later ones reuse the open session.
				signIn();
			}
			Intent result = new Intent().putExtra("didComplete", answers[i] != null).putExtra("completionGesture", answers[i]);
			if ("error".equals(answers[i])) {
				result.putExtra("error", "network down");
			}
			Intent share = answer(Activity.RESULT_OK, result).intent;
			assertEquals("share " + i, share.getStringExtra("description"));
			// The link is built from the activity's package name, not from the command.
			assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), share.getStringExtra("link"));
			expect(10 + i, codes[i], "error".equals(answers[i]) ? "com.facebook.FacebookException: network down" : null);
		}
	}

	@Test
	public void asksForAMissingPermissionBeforeTheQuery() throws Exception {
		send(20, 1, "{\"text\":\"hi\"}");
		// A share with no needPublish asks for no permissions at login. Cancelling its feed dialog
		// then answers 2.
		assertEquals("[]", signIn().intent.getStringArrayListExtra("permissions").toString());
		ShadowDialog.getLatestDialog().cancel();
		expect(20, 2, null);

		send(21, 4, "{\"rtype\":1}");
		send(23, 4, "{\"rtype\":1}");
		// Request 21 needs user_friends and email that the session lacks, so it asks again.
		// Request 23 arrives meanwhile and is refused with 2, and answering the permission screen
		// completes 21.
		expect(23, 2, null);
		assertEquals("[user_friends, email]", answer(Activity.RESULT_OK, new Intent()).intent.getStringArrayListExtra("permissions").toString());
		assertEquals("ada@example.test", new JSONObject(expect(21, 0, null).details).getString("email"));

		send(22, 4, "{\"rtype\":2}");
		JSONArray friends = new JSONArray(expect(22, 0, null).details);
		// rtype 2 answers each friend as id and picture only, dropping the name. The picture is
		// left out where the account has none.
		assertEquals("[{\"id\":\"2\",\"picture\":\"https:\\/\\/img.example.test\\/2.png\"},{\"id\":\"3\"}]", friends.toString());
	}

	@Test
	public void answersRefusalCancelAndSpinnerCancel() throws Exception {
		send(30, 4, "{\"rtype\":0}");
		send(31, 4, "{\"rtype\":0}");
		expect(31, 2, null);
		answer(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		// Request 31 is refused while 30's login is open. A login answered with an error extra
		// fails 30 with 4 and leaves no active session.
		expect(30, 4, null);
		assertNull(Session.getActiveSession());

		send(32, 4, "{\"rtype\":0}");
		answer(Activity.RESULT_CANCELED, null);
		// A cancelled login screen answers 4, not 2.
		expect(32, 4, null);

		send(33, 4, "{\"rtype\":0}");
		signIn();
		expect(33, 0, "1001");
		send(34, 4, "{\"rtype\":0}");
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof AlphaProgressDialog);
		spinner.cancel();
		// Once signed in, the query shows an AlphaProgressDialog, and cancelling that spinner
		// answers 2.
		expect(34, 2, null);
		// The cancelled query's late reply is not taken for the next one.
		send(35, 4, "{\"rtype\":1}");
		// Only an rtype 1 reply carries name. An rtype 0 reply for 34 would hold just the id, so
		// this fails if that reply is taken for 35.
		assertEquals("Ada", new JSONObject(expect(35, 0, null).details).getString("name"));
	}
}
