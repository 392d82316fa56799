/*
 * Checks PluginDafaa's buy flow, command 0 with a user JSON. With products configured, it first
 * shows a chooser. Without them, it opens a WebViewDialog straight on purchaseUrl, with a query
 * built from the user and the config. The addresses the page moves to then decide the result.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Button;

import com.velverel.lib.WebViewDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PluginDafaaTest extends HostTest {
	static final String PAGE = "https://pay.example.test/pay";
	static final String USER = "{\"uid\":\"u1\",\"sid\":\"s2\",\"plat\":\"android\"}";

	/**
	 * Configs are applied before any command. The returned plug-in is the instance PluginUtils
	 * caches for that path.
	 */
	InterfacePlugin dafaa(String configs) throws Exception {
		InterfacePlugin plugin = PluginUtils.loadPlugin("com/velverel/plugin/PluginDafaa");
		plugin.changeConfigs(new JSONObject(configs));
		return plugin;
	}

	/** The page the payment dialog shows, moved to the address as its user would. */
	static boolean moveTo(String url) {
		// This takes the latest dialog and walks its decor view with find to reach the WebView,
		// then calls the client the dialog installed. Per WebViewDialog, that client returns true
		// only when the delegate ends the page, and in that case it also dismisses the dialog.
		WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void buysAProductPickedFromTheChooser() throws Exception {
		InterfacePlugin plugin = dafaa("{\"purchaseUrl\":\"" + PAGE + "\",\"gameId\":\"g9\","
				+ "\"products\":[{\"id\":\"p1\",\"price\":\"$1\",\"get\":\"10\"},{\"id\":\"p2\",\"price\":\"$5\",\"get\":\"60\"}]}");
		plugin.sendCommand(7, 0, new JSONObject(USER));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.DAFAA_TITLE), shadowOf(chooser).getTitle().toString());
		// Each item reads as price = get followed by Crystal, in config order.
		assertEquals("[$1 = 10 Crystal, $5 = 60 Crystal]", java.util.Arrays.toString(shadowOf(chooser).getItems()));
		// Index 1 picks p2, which the loaded url below carries as product.
		shadowOf(chooser).clickOnItem(1);

		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page instanceof WebViewDialog);
		WebView web = find(page.getWindow().getDecorView(), WebView.class);
		// The query order is uid, product, platform, game, sid, filled from the user JSON's uid,
		// plat and sid and from the config's gameId.
		assertEquals(PAGE + "?uid=u1&product=p2&platform=android&game=g9&sid=s2", shadowOf(web).getLastLoadedUrl());
		// An address inside the flow keeps loading. A success address returns true, closes the
		// dialog and answers resultCode 0.
		assertFalse(moveTo(PAGE + "/card.html"));
		assertTrue(moveTo(PAGE + "/success.php?order=1"));
		assertFalse(page.isShowing());
		expect(7, 0, null);
	}

	@Test
	public void answersBusyBadJsonFailAndEachClose() throws Exception {
		InterfacePlugin plugin = dafaa("{\"purchaseUrl\":\"" + PAGE + "\"}");
		plugin.sendCommand(1, 0, new JSONObject("{\"uid\":\"u1\"}"));
		// With only uid in the user JSON, the answer comes at once as 4 with a JSON format error
		// reason.
		expect(1, 4, "{\"reason\":\"JSON format error\"}");

		plugin.sendCommand(2, 0, new JSONObject(USER));
		// With no products or gameId in the config, both query values are sent as 0.
		assertEquals(PAGE + "?uid=u1&product=0&platform=android&game=0&sid=s2",
				shadowOf(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		plugin.sendCommand(3, 0, new JSONObject(USER));
		// A second buy while the page is open is refused at once with 2, and request 2 stays
		// pending.
		expect(3, 2, null);
		assertTrue(moveTo(PAGE + "/fail.html"));
		// The fail address ends the page and answers the pending request 2 with 4.
		expect(2, 4, "{\"reason\":\"request format error\"}");

		plugin.sendCommand(4, 0, new JSONObject(USER));
		Dialog page = ShadowDialog.getLatestDialog();
		// The cancel Button is clicked and then back is pressed. The answer read next for request
		// 4 is 2 with usercancel.
		find(page.getWindow().getDecorView(), Button.class).performClick();
		page.onBackPressed();
		expect(4, 2, "usercancel");

		plugin.changeConfigs(new JSONObject("{\"products\":[{\"id\":\"p1\",\"price\":\"$1\",\"get\":\"10\"}]}"));
		plugin.sendCommand(5, 0, new JSONObject(USER));
		// Adding a product brings the chooser back, and dismissing it with its negative button
		// answers 2 with realCancel.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		expect(5, 2, "realCancel");
	}
}
