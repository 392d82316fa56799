// Stand-in for Tapjoy's SDK (ad network), which the game ships: an event answers on the main
// thread as the ad network would, and its content is a dialog that the user closes.
package com.tapjoy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class TJEvent {
	/** Events the ad network has no content for, and events whose sending fails: set by whoever plays it. */
	public static final Set<String> noContent = new HashSet<String>();
	public static final Set<String> failing = new HashSet<String>();
	private final Context context;
	private final String name;
	private final TJEventCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean preload;
	private boolean contentAvailable;

	public TJEvent(Context context, String name, TJEventCallback callback) {
		this.context = context;
		this.name = name;
		this.callback = callback;
	}

	public void enablePreload(boolean enable) {
		preload = enable;
	}

	public boolean isPreloadEnabled() {
		return preload;
	}

	public boolean isContentAvailable() {
		return contentAvailable;
	}

	/**
	 * This stub never calls didRequestAction, which the SDK calls when content asks for a reward
	 * or purchase.
	 */
	public void send() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (failing.contains(name)) {
					callback.sendEventFail(TJEvent.this, new TJError());
					return;
				}
				contentAvailable = !noContent.contains(name);
				callback.sendEventCompleted(TJEvent.this, true);
				if (contentAvailable && preload) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.contentIsReady(TJEvent.this, 0);
						}
					});
				}
			}
		});
	}

	public void showContent() {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(name).setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				callback.contentDidDisappear(TJEvent.this);
			}
		});
		dialog.show();
		callback.contentDidShow(this);
	}
}
