/*
 * Checks PluginUtils, the host side of the plug-ins. loadPlugin builds plug-ins from class paths
 * and caches them. registerLifeCycle names classes that get life-cycle calls from activity
 * creation on. registerRequestCode routes activity results by code. Results posted for the engine
 * arrive on the GL thread. Probe and LifeProbe write every call into the shared events list.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class PluginUtilsTest extends HostTest {
	/**
	 * It is static so probes created inside PluginUtils write where the test reads; beforeStart
	 * clears it.
	 */
	static final List<String> events = new ArrayList<String>();

	/** Notes every life-cycle event and activity result it gets. */
	public static class Probe implements InterfacePlugin {
		public int getPluginFunc() { return 0; }
		public String getPluginInfo() { return ""; }
		public void changeConfigs(JSONObject configs) { }
		public void setDebugMode(boolean debugMode) { }
		public void sendCommand(int requestCode, int command, JSONObject details) { }
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// getSimpleName tells the two probe classes apart in the log, since LifeProbe inherits
			// these methods.
			events.add(getClass().getSimpleName() + " result " + requestCode);
		}
		public void onLifeCycle(ActivityLifeCycle state, Bundle otherParam) {
			events.add(getClass().getSimpleName() + " " + state);
		}
	}

	public static class LifeProbe extends Probe {
	}

	/**
	 * Nested classes are named with $ in the same slash form as the plug-in paths.
	 */
	static final String PROBE = "com/velverel/plugin/PluginUtilsTest$Probe";
	static final String LIFE_PROBE = "com/velverel/plugin/PluginUtilsTest$LifeProbe";

	@Override
	protected void beforeStart() {
		events.clear();
		// LifeProbe is registered before the activity starts, so it is created during onCreate and
		// logs Create, Start and Resume.
		PluginUtils.getInstance().registerLifeCycle(LIFE_PROBE);
	}

	@Test
	public void loadsCachesAndUnloadsPlugins() {
		InterfacePlugin dafaa = PluginUtils.loadPlugin("com/velverel/plugin/PluginDafaa");
		assertTrue(dafaa instanceof PluginDafaa);
		assertSame(dafaa, PluginUtils.loadPlugin("com/velverel/plugin/PluginDafaa"));
		// An unknown path yields null, not an exception.
		assertNull(PluginUtils.loadPlugin("com/velverel/plugin/NoSuchPlugin"));

		InterfacePlugin probe = PluginUtils.loadPlugin(PROBE);
		PluginUtils.unloadPlugin(probe);
		// Unloading a probe outside the life-cycle list sends it Destroy and drops it from the
		// cache, so the next load makes a new instance.
		assertEquals("[LifeProbe Create, LifeProbe Start, LifeProbe Resume, Probe Destroy]", events.toString());
		assertNotSame(probe, PluginUtils.loadPlugin(PROBE));

		InterfacePlugin lifeProbe = PluginUtils.loadPlugin(LIFE_PROBE);
		PluginUtils.unloadPlugin(lifeProbe);
		// A registered life-cycle plug-in survives unloadPlugin and loads again as the same
		// instance.
		assertSame(lifeProbe, PluginUtils.loadPlugin(LIFE_PROBE));
	}

	@Test
	public void routesLifeCycleAndActivityResults() {
		PluginUtils.loadPlugin(PROBE);
		game.pause();
		assertEquals("[LifeProbe Create, LifeProbe Start, LifeProbe Resume]", events.subList(0, 3).toString());
		// A plug-in loaded later, outside the life-cycle list, still gets later states such as
		// Pause.
		assertTrue(events.containsAll(Arrays.asList("LifeProbe Pause", "Probe Pause")));

		PluginUtils utils = PluginUtils.getInstance();
		int code = utils.registerRequestCode(PluginUtils.loadPlugin(PROBE), 500);
		assertEquals(500, code);
		// The first free code at or above the one asked for is handed out. Probe gets 500, and
		// LifeProbe, also asking for 500, gets 501.
		assertEquals(501, utils.registerRequestCode(PluginUtils.loadPlugin(LIFE_PROBE), 500));
		events.clear();
		activity.startActivityForResult(new Intent("pick"), code);
		answer(Activity.RESULT_OK, null);
		// A result with code 500 reaches Probe, which holds that code.
		assertEquals("[Probe result 500]", events.toString());
		activity.startActivityForResult(new Intent("pick"), code);
		answer(Activity.RESULT_OK, null);
		// A second result with code 500 is logged by LifeProbe, and Probe logs nothing new.
		assertEquals("[Probe result 500, LifeProbe result 500]", events.toString());
		assertFalse(utils.onActivityResult(700, Activity.RESULT_OK, null));
		// onActivityResult returns false for a code nobody holds and true for 501, which LifeProbe
		// holds.
		assertTrue(utils.onActivityResult(501, Activity.RESULT_OK, null));
	}

	@Test
	public void resultsReachTheEngineOnTheGlThread() throws Exception {
		PluginUtils.onPluginResultAsync(42, 1, "{\"state\":1}");
		// expect checks that the posted result arrives unchanged and on a GLThread.
		expect(42, 1, "{\"state\":1}");

		PluginUtils.notifyDownStack();
		// notifyDownStack sets the plugin and isDownStack extras on the activity's intent to true.
		assertTrue(activity.getIntent().getBooleanExtra("plugin", false));
		assertTrue(activity.getIntent().getBooleanExtra("isDownStack", false));
	}
}
