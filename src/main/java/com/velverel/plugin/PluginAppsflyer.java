/*
 * Bridges commands from the plugin host to the AppsFlyer SDK. sendCommand turns a JSON message
 * into an in-app event, a user setting or a request for the device's AppsFlyer UID, and answers
 * through PluginUtils.onPluginResultAsync with code 0. onLifeCycle passes the main activity's
 * resume and pause to the SDK.
 */
package com.velverel.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PluginAppsflyer implements InterfacePlugin {
	@Override
	public int getPluginFunc() {
		return 8;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android AppsFlyer Plugin; PluginVersion:1.0; SDK Version:2.3.1.18; Platform:Android; Programmer:coder";
	}

	@Override
	public void changeConfigs(JSONObject obj) {
	}

	@Override
	public void setDebugMode(boolean debugMode) {
	}

	@Override
	public void sendCommand(int requestCode, int command, JSONObject msg) {
		// Only command 3 is acted on; any other command, or an unknown type, gets no result
		// callback at all.
		if (command == 3) {
			int type = msg.optInt("type");
			if (type == 0) {
				Context context = PluginUtils.getInstance().getMainActivity().getApplicationContext();
				JSONObject params = msg.optJSONObject("params");
				// Every key taken from params is present, so opt never returns Java null here,
				// which a Hashtable would reject.
				Map<String, Object> eventValue = new Hashtable<String, Object>();
				if (params != null) {
					for (Iterator<String> iterator = params.keys(); iterator.hasNext(); ) {
						String key = iterator.next();
						eventValue.put(key, params.opt(key));
					}
				}
				// A missing "event" field is sent as an empty event name, since optString falls
				// back to "".
				AppsFlyerLib.trackEvent(context, msg.optString("event"), eventValue);
				PluginUtils.onPluginResultAsync(requestCode, 0, null);
			} else if (type == 1) {
				int subtype = msg.optInt("subtype");
				// An unknown subtype changes nothing but is still reported as success below.
				if (subtype == 0) {
					AppsFlyerLib.setCurrencyCode(msg.optString("currency"));
				} else if (subtype == 1) {
					AppsFlyerLib.setAppUserId(msg.optString("userId"));
				} else if (subtype == 2) {
					// The SDK is asked to send the address as an MD5 hash rather than as plain
					// text.
					AppsFlyerLib.setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5, msg.optString("mail"));
				}
				PluginUtils.onPluginResultAsync(requestCode, 0, null);
			} else if (type == 2) {
				// The UID string is the result data handed back to the caller.
				PluginUtils.onPluginResultAsync(requestCode, 0, AppsFlyerLib.getAppsFlyerUID(PluginUtils.getInstance().getMainActivity()));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle state, Bundle data) {
		switch (state) {
			case Resume:
				AppsFlyerLib.onActivityResume(PluginUtils.getInstance().getMainActivity());
				break;
			case Pause:
				AppsFlyerLib.onActivityPause(PluginUtils.getInstance().getMainActivity());
				break;
			default:
				break;
		}
	}
}
