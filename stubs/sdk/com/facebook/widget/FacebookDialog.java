// Stand-in for the Facebook SDK (sign-in and sharing), which the game ships: the native share
// dialog is the Facebook app's activity, started for a result whose extras are "didComplete",
// "completionGesture" and "postId", or "error".
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Builds a plain intent aimed at the Facebook app's package and starts it for a result under one
 * fixed request code, so every PendingCall carries the same code; the SDK gives each call its own
 * id.
 */
public class FacebookDialog {
	public static final String FACEBOOK_APP = "com.facebook.katana";
	public static final String ACTION_SHARE = "com.facebook.platform.SHARE";
	public static final int REQUEST_CODE = 0xfb02;
	private final Activity activity;
	private final Intent intent;

	private FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public PendingCall present() {
		activity.startActivityForResult(intent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}

	public static boolean getNativeDialogDidComplete(Bundle result) {
		return result.getBoolean("didComplete");
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result.getString("completionGesture");
	}

	public static String getNativeDialogPostId(Bundle result) {
		return result.getString("postId");
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Intent intent = new Intent(ACTION_SHARE).setPackage(FACEBOOK_APP);

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			intent.putExtra("link", link);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			intent.putExtra("name", name);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			intent.putExtra("caption", caption);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			intent.putExtra("description", description);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			intent.putExtra("picture", picture);
			return this;
		}

		/** True when the Facebook app is installed on the device. */
		public boolean canPresent() {
			try {
				// Checks only that the package is installed, not which native dialog versions it
				// supports, as the SDK does.
				activity.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, intent);
		}
	}
}
