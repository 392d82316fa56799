package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.velverel.host.GameActivity;
import com.velverel.host.ShadowPluginUtils;
import com.velverel.host.ShadowPluginUtils.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Starts the engine's stand-in activity before each test and destroys it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected ActivityController<GameActivity> game;
	protected GameActivity activity;

	/** Runs before the engine's activity is created. */
	protected void beforeStart() throws Exception {
	}

	@Before
	public void startGame() throws Exception {
		// The list is static, so results left by an earlier test would otherwise reach this test's
		// expect.
		ShadowPluginUtils.results.clear();
		// Before setup, so subclasses can ready the device or libraries that onCreate and the
		// plug-ins read.
		beforeStart();
		// setup drives create, start and resume, so plug-ins registered for the life cycle get
		// those three.
		game = Robolectric.buildActivity(GameActivity.class).setup();
		activity = game.get();
	}

	@After
	public void destroyGame() {
		// Same order as a device, so Pause, Stop and Destroy all reach the plug-ins.
		game.pause().stop().destroy();
	}

	/** The next result that reaches the engine: it must come on the GL thread with these values. */
	protected static Result expect(int requestCode, int resultCode, String details) throws InterruptedException {
		Result result = ShadowPluginUtils.next();
		assertNotNull("no result", result);
		// The thread name is the message, so a failure shows where the result came from.
		assertTrue(result.thread, result.thread.startsWith("GLThread"));
		assertEquals(requestCode, result.requestCode);
		assertEquals(resultCode, result.resultCode);
		// null skips the details check, for values that vary such as generated ids.
		if (details != null) {
			assertEquals(details, result.details);
		}
		return result;
	}

	/** The activity the plug-ins started for a result, answered as its user would. */
	protected IntentForResult answer(int resultCode, Intent data) {
		// Removes the start from the queue, so each call answers a different one.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("nothing started for a result", started);
		// Delivers the answer to the activity's onActivityResult, as the system would.
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		return started;
	}

	/** Installs an app with that package on the device. */
	protected static void install(String packageName) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
	}

	/**
	 * Depth-first, the view itself included; null when no view of that type is found.
	 */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
