// Stand-in for the Facebook SDK (sign-in and sharing), which the game ships: Graph requests answer
// on the main thread after a network round trip, from the signed-in account, with the "fields"
// and "limit" asked for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request from the account JSON the session holds on the device, cut down to the
 * asked fields, instead of calling Facebook's Graph API; a session that is not open gives a null
 * user or an empty list, with a non-null error.
 */
public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final GraphUserCallback userCallback;
	private final GraphUserListCallback listCallback;
	private final Bundle parameters = new Bundle();

	private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback listCallback) {
		this.session = session;
		this.userCallback = userCallback;
		this.listCallback = listCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, null, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	/**
	 * Waits a fixed 200 ms and then runs the whole batch in order on the main thread, with no
	 * network call.
	 */
	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					for (Request request : requests) {
						request.execute();
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}, 200);
	}

	private void execute() throws JSONException {
		JSONObject account = session.isOpened() ? session.account : null;
		Response response = new Response(account == null ? new FacebookRequestError() : null);
		String[] fields = parameters.getString("fields", "id").split(",");
		if (userCallback != null) {
			userCallback.onCompleted(account == null ? null : new GraphUser(new JSONObject(account, fields)), response);
			return;
		}
		List<GraphUser> users = new ArrayList<GraphUser>();
		JSONArray friends = account == null ? null : account.optJSONArray("friends");
		for (int i = 0; friends != null && i < friends.length() && i < parameters.getInt("limit", 25); i++) {
			users.add(new GraphUser(new JSONObject(friends.optJSONObject(i), fields)));
		}
		listCallback.onCompleted(users, response);
	}
}
