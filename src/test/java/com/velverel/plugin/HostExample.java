/*
 * Drives the same path a game takes, inside Robolectric. Building the activity with setup() runs
 * it through create, start and resume, which registers the life-cycle plug-ins. Commands then go
 * straight to the loaded plug-in, and ShadowPluginUtils.next() hands back each result in the order
 * it arrived.
 */
package com.velverel.plugin;

import com.velverel.host.GameActivity;
import com.velverel.host.ShadowPluginUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The example: the engine loads PluginAppsflyer, tracks an event, asks the AppsFlyer id and prints each result. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		InterfacePlugin plugin = PluginUtils.loadPlugin("com/velverel/plugin/PluginAppsflyer");
		plugin.changeConfigs(new JSONObject());
		plugin.sendCommand(1, 3, new JSONObject("{\"type\":0,\"event\":\"level_up\",\"params\":{\"level\":7,\"hero\":\"mage\"}}"));
		System.out.println("engine got " + ShadowPluginUtils.next());
		plugin.sendCommand(2, 3, new JSONObject("{\"type\":2}"));
		System.out.println("engine got " + ShadowPluginUtils.next());
		// The activity is paused, stopped and destroyed in that order, so the plug-ins get their
		// closing life-cycle calls.
		game.pause().stop().destroy();
	}
}
