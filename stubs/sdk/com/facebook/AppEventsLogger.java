// Stand-in for the Facebook SDK (sign-in and sharing), which the game ships; only what the plug-ins use.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.i("AppEventsLogger", "activated: " + context.getPackageName());
	}

	public static void deactivateApp(Context context) {
		Log.i("AppEventsLogger", "deactivated: " + context.getPackageName());
	}
}
