// Stand-in for Google Play services (Google sign-in and push), which the game ships; only what the plug-ins use.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
