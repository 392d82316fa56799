/*
 * Sets the contract between host and plug-in: the host passes configs as JSON, sends numbered
 * commands tagged with a request code, and forwards activity results and the life-cycle states
 * named by ActivityLifeCycle.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public interface InterfacePlugin {
	enum ActivityLifeCycle {
		Create, Start, Resume, Pause, Stop, Save, Destroy
	}

	int getPluginFunc();

	String getPluginInfo();

	void changeConfigs(JSONObject configs);

	void setDebugMode(boolean debugMode);

	void sendCommand(int requestCode, int command, JSONObject details);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onLifeCycle(ActivityLifeCycle state, Bundle otherParam);
}
