// Stand-in for the Facebook SDK (sign-in and sharing), which the game ships; only what the plug-ins use.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here; in the Facebook SDK GraphUser is an interface.
 */
public class GraphUser {
	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id", null);
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
