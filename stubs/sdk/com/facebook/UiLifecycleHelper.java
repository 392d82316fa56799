// Stand-in for the Facebook SDK (sign-in and sharing), which the game ships: it hands activity
// results to the active session's sign-in and to the tracked native share dialog.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Activity activity;
	private FacebookDialog.PendingCall pendingCall;

	/**
	 * The callback is ignored; the Facebook SDK passes it the active session's state changes.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
	}

	// The stand-in keeps nothing across the activity's life cycle.
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		Session session = Session.getActiveSession();
		if (session != null && session.onActivityResult(activity, requestCode, resultCode, data)) {
			return;
		}
		if (pendingCall != null && pendingCall.getRequestCode() == requestCode) {
			FacebookDialog.PendingCall call = pendingCall;
			pendingCall = null;
			Bundle results = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
			if (results.containsKey("error")) {
				callback.onError(call, new FacebookException(results.getString("error")), results);
			} else {
				callback.onComplete(call, results);
			}
		}
	}
}
