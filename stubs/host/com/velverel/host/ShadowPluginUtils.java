// Stand-in for the game engine's native side of PluginUtils.onPluginResult, as a Robolectric
// shadow: each result, as the engine receives it on its GL thread, waits in a queue for its reader.
package com.velverel.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velverel.plugin.PluginUtils;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginUtils.class)
public class ShadowPluginUtils {
	public static class Result {
		public final int requestCode;
		public final int resultCode;
		public final String details;
		public final String thread = Thread.currentThread().getName();

		Result(int requestCode, int resultCode, String details) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.details = details;
		}

		@Override
		public String toString() {
			return "request " + requestCode + ": result " + resultCode + ", " + details + " (on " + thread + ")";
		}
	}

	public static final BlockingQueue<Result> results = new LinkedBlockingQueue<Result>();

	@Implementation
	protected static void onPluginResult(int requestCode, int resultCode, String jsonDetails) {
		results.add(new Result(requestCode, resultCode, jsonDetails));
	}

	/** The next result, waiting up to 5 s while the main thread runs what comes due; null when none came. */
	public static Result next() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Result result = results.poll(100, TimeUnit.MILLISECONDS);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
}
