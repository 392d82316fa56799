// Stand-in for Google Play services (Google sign-in and push), which the game ships; only what the plug-ins use.
package com.google.android.gms.common.api;

public class Status {
	private final boolean success;

	public Status(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
