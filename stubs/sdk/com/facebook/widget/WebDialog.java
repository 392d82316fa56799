// Stand-in for the Facebook SDK (sign-in and sharing), which the game ships: the web feed dialog
// shows what is shared; the user posts it (a post id from the account) or closes it.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

/**
 * Shows only the description, the link and a Post button instead of Facebook's web page; posting
 * makes an id from the signed-in user's id and a count kept for the process, so user 42 posting
 * first gets "42_1".
 */
public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static int posts = 0;

	private WebDialog(Context context, final Session session, Bundle params, final OnCompleteListener listener) {
		super(context);
		TextView text = new TextView(context);
		text.setId(android.R.id.message);
		text.setText(params.getString("description") + "\n" + params.getString("link"));
		Button post = new Button(context);
		post.setId(android.R.id.button1);
		post.setText("Post");
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						Bundle values = new Bundle();
						if (user != null) {
							values.putString("post_id", user.getId() + "_" + (++posts));
						}
						listener.onComplete(values, null);
					}
				}));
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onComplete(null, new FacebookOperationCanceledException("closed"));
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(post);
		setContentView(layout);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.session = session;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, params, listener);
		}
	}
}
