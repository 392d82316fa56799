// Stand-in for the Facebook SDK (sign-in and sharing), which the game ships. Opening a session or
// asking for permissions starts the sign-in screen (ACTION_LOGIN) for an activity result; whoever
// plays the user answers it: RESULT_OK with the account as JSON in "account" (id, name, email,
// friends), RESULT_OK with "error" for a refusal, or RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state, account and permissions only in memory, so a newly built session always starts in
 * CREATED; the SDK's builder can load a cached token and start with it.
 */
public class Session {
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final int AUTHORIZE_REQUEST_CODE = 0xfb01;
	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private AuthorizationRequest pending;
	JSONObject account;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class AuthorizationRequest {
		final Activity activity;
		final Intent intent = new Intent(ACTION_LOGIN);
		StatusCallback callback;
		List<String> permissions = new ArrayList<String>();

		AuthorizationRequest(Activity activity) {
			this.activity = activity;
		}

		public void setCallback(StatusCallback callback) {
			this.callback = callback;
		}
	}

	public static class OpenRequest extends AuthorizationRequest {
		public OpenRequest(Activity activity) {
			super(activity);
		}

		public void setDefaultAudience(SessionDefaultAudience audience) {
			intent.putExtra("audience", audience.name());
		}

		public void setPermissions(List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public static class NewPermissionsRequest extends AuthorizationRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity);
			this.permissions = permissions;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public boolean isPermissionGranted(String permission) {
		return permissions.contains(permission);
	}

	public void openForRead(OpenRequest request) {
		authorize(request);
	}

	public void openForPublish(OpenRequest request) {
		authorize(request);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		authorize(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		authorize(request);
	}

	public void closeAndClearTokenInformation() {
		// Changes state without notifying any status callback, unlike the SDK, which reports the
		// close to its callbacks.
		state = SessionState.CLOSED;
		permissions.clear();
		account = null;
	}

	private void authorize(AuthorizationRequest request) {
		pending = request;
		if (!isOpened()) {
			state = SessionState.OPENING;
		}
		request.intent.putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions));
		request.activity.startActivityForResult(request.intent, AUTHORIZE_REQUEST_CODE);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST_CODE || pending == null) {
			return false;
		}
		AuthorizationRequest request = pending;
		pending = null;
		Exception error = null;
		if (resultCode != Activity.RESULT_OK) {
			error = new FacebookOperationCanceledException("sign-in cancelled");
		} else if (data.hasExtra("error")) {
			error = new FacebookAuthorizationException(data.getStringExtra("error"));
		} else {
			try {
				if (data.hasExtra("account")) {
					account = new JSONObject(data.getStringExtra("account"));
				}
				// The granted permissions are just those requested, added on any RESULT_OK that
				// carries no error, not those the server reports.
				permissions.addAll(request.permissions);
				state = isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
			} catch (JSONException e) {
				error = new FacebookAuthorizationException(e.getMessage());
			}
		}
		if (error != null && !isOpened()) {
			state = SessionState.CLOSED_LOGIN_FAILED;
		}
		if (request.callback != null) {
			request.callback.call(this, state, error);
		}
		return true;
	}
}
