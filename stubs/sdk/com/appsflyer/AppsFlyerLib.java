// Stand-in for AppsFlyer's SDK (ad attribution), which the game ships: it keeps what it is told
// on this device instead of reporting it to the attribution service.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyer";
	/** Each tracked event as { name, values }. */
	public static final List<Object[]> events = new ArrayList<Object[]>();
	public static String currencyCode;
	public static String appUserId;
	public static List<String> userEmails = new ArrayList<String>();

	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		events.add(new Object[] { eventName, eventValues });
	}

	public static void setCurrencyCode(String code) {
		currencyCode = code;
	}

	public static void setAppUserId(String id) {
		appUserId = id;
	}

	public static void setUserEmails(AppsFlyerProperties.EmailsCryptType type, String... emails) {
		userEmails = new ArrayList<String>();
		try {
			for (String email : emails) {
				byte[] digest = MessageDigest.getInstance(type.name()).digest(email.getBytes("UTF-8"));
				userEmails.add(String.format("%032x", new BigInteger(1, digest)));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Made once per install and kept on the device. */
	public static String getAppsFlyerUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
		String uid = prefs.getString("uid", null);
		if (uid == null) {
			uid = System.currentTimeMillis() + "-" + UUID.randomUUID();
			prefs.edit().putString("uid", uid).commit();
		}
		return uid;
	}

	public static void onActivityResume(Activity activity) {
		Log.i(TAG, "session resumed: " + activity.getLocalClassName());
	}

	public static void onActivityPause(Activity activity) {
		Log.i(TAG, "session paused: " + activity.getLocalClassName());
	}
}
