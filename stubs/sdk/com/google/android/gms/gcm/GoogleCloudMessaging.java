// Stand-in for Google Play services (Google sign-in and push), which the game ships; only what the plug-ins use.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** A registration token made for this app and these senders, kept until unregister. */
	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = tokens();
		// Made on the device; Google Cloud Messaging gets tokens from its servers.
		String token = context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
		prefs.edit().putString("token", token).commit();
		return token;
	}

	public void unregister() throws IOException {
		tokens().edit().remove("token").commit();
	}

	private SharedPreferences tokens() throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}
}
