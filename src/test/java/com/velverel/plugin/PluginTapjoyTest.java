/*
 * Checks PluginTapjoy's commands 2 and 3, with an app id and a secret key configured on first
 * load. TJEvent's static noContent and failing sets, emptied before each activity start, name the
 * events that should come back empty or fail. Some flows post work, so the main looper is advanced
 * by a second before their dialogs are read.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.tapjoy.TJEvent;
import com.tapjoy.TapjoyConnect;
import com.velverel.lib.AlphaProgressDialog;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PluginTapjoyTest extends HostTest {
	static final String KEYS = "{\"TapjoyAppId\":\"app-1\",\"TapjoySecretKey\":\"key-1\"}";
	InterfacePlugin tapjoy;

	@Override
	protected void beforeStart() {
		TJEvent.noContent.clear();
		TJEvent.failing.clear();
	}

	/**
	 * Configs are applied only when this test first loads the plug-in.
	 */
	void send(int requestCode, int commandId, String details) throws Exception {
		if (tapjoy == null) {
			tapjoy = PluginUtils.loadPlugin("com/velverel/plugin/PluginTapjoy");
			tapjoy.changeConfigs(new JSONObject(KEYS));
		}
		tapjoy.sendCommand(requestCode, commandId, new JSONObject(details));
	}

	@Test
	public void showsAnEventUntilTheUserClosesIt() throws Exception {
		send(1, 2, "{\"type\":1,\"eventName\":\"Bonus\"}");
		// Advancing the looper a second lets the posted work show the event content as an
		// AlertDialog titled with the event name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog content = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bonus", shadowOf(content).getTitle().toString());
		content.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Closing it answers 0 with empty details.
		expect(1, 0, "");
	}

	@Test
	public void logsInOpensTheOfferWallAndAnswersState() throws Exception {
		send(2, 3, "{}");
		// Command 3 before any login answers 4.
		expect(2, 4, "");
		// A request cancelled while connecting is not carried out when the connect succeeds.
		send(20, 2, "{}");
		ShadowDialog.getLatestDialog().cancel();
		expect(20, 2, "");
		// If the cancelled request were carried out after the connect, its answer would come next
		// and the expect for request 3 would fail.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		send(3, 2, "{\"login\":true,\"uid\":\"u7\"}");
		expect(3, 0, "");
		send(4, 2, "{}");
		expect(4, 0, "");
		Intent wall = shadowOf(activity).getNextStartedActivity();
		assertEquals(TapjoyConnect.ACTION_OFFERS, wall.getAction());
		// The offer wall's user_id extra starts with the uid given at login.
		assertEquals("u7.android.1.0.tapjoy.TP", wall.getStringExtra("user_id"));
		send(5, 3, "{}");
		// After login, command 3 answers 1.
		expect(5, 1, "");
	}

	@Test
	public void alertsWhenItCannotConnect() throws Exception {
		tapjoy = PluginUtils.loadPlugin("com/velverel/plugin/PluginTapjoy");
		tapjoy.changeConfigs(new JSONObject("{\"TapjoyAppId\":\"app-1\"}"));
		send(6, 2, "{}");
		// With only the app id configured, the request answers 4 with cannot connect, and an alert
		// built from the tapjoy_notsupport strings appears.
		expect(6, 4, "{\"reason\":\"cannot connect\"}");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.tapjoy_notsupport_title), shadowOf(alert).getTitle().toString());
		assertEquals(activity.getString(R.string.tapjoy_notsupport_text), shadowOf(alert).getMessage().toString());
	}

	@Test
	public void answersNoContentFailureBusyAndSpinnerCancel() throws Exception {
		TJEvent.noContent.add("Empty");
		TJEvent.failing.add("Broken");
		send(7, 2, "{\"type\":1,\"eventName\":\"Empty\"}");
		send(8, 2, "{\"type\":1}");
		expect(8, 2, "");
		// Request 8, with no eventName, arrives while 7 is pending and is answered with 2 first.
		// Then 7, named in noContent, answers 4 with empty.
		expect(7, 4, "empty");
		send(9, 2, "{\"type\":1,\"eventName\":\"Broken\"}");
		// An event named in failing answers 4 with empty details.
		expect(9, 4, "");

		send(10, 2, "{\"type\":1,\"eventName\":\"Later\",\"preload\":1}");
		ShadowDialog.getLatestDialog().cancel();
		expect(10, 2, "");
		shadowOf(Looper.getMainLooper()).idle();
		// preload 1 shows a spinner whose cancel answers 2. After idling it is still the latest
		// dialog, so no other dialog was shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlphaProgressDialog);
	}
}
