// Stand-in for Tapjoy's SDK (ad network), which the game ships: it connects when given an app id
// and a secret key, and its offer wall is an activity it starts; no ad server is contacted.
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class TapjoyConnect {
	public static final String ACTION_OFFERS = "com.tapjoy.OFFERS";
	private static final String TAG = "TapjoyConnect";
	private static boolean logging = true;
	private static TapjoyConnect instance;
	private final Context context;
	private String userId;

	private TapjoyConnect(Context context) {
		this.context = context;
	}

	public static void enableLogging(boolean enable) {
		logging = enable;
	}

	/** Answers the notifier on the main thread after a network round trip. */
	public static void requestTapjoyConnect(final Context context, final String appId, final String secretKey,
			Hashtable<String, Object> flags, final TapjoyConnectNotifier notifier) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (appId == null || appId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
					notifier.connectFail();
				} else {
					instance = new TapjoyConnect(context);
					notifier.connectSuccess();
				}
			}
		}, 200);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String id) {
		userId = id;
	}

	public void showOffers() {
		context.startActivity(new Intent(ACTION_OFFERS).putExtra("user_id", userId));
	}

	public void appResume() {
		if (logging)
			Log.i(TAG, "resumed");
	}

	public void appPause() {
		if (logging)
			Log.i(TAG, "paused");
	}
}
