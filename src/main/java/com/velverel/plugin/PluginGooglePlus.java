/*
 * Bridges a host plugin framework to Google+ sign-in and GCM push-token registration. sendCommand
 * records at most one pending request per command (opt 4 for the account, opt 3 for push), sets
 * curRequestType and checks Play Services availability before doRequest dispatches on that type.
 * Account requests build and connect a GoogleApiClient on first use. The connection callbacks and
 * onActivityResult call doRequest again until the pending request is answered through
 * PluginUtils.onPluginResultAsync with its request code. Push requests run GCM register or
 * unregister on AsyncTask background threads.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both connection listener interfaces so that GoogleApiClient results come back to this
 * same object and its shared request state.
 */
public class PluginGooglePlus implements InterfacePlugin,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private final static String LOG_TAG = "GooglePlus";
	private boolean bDebug = false;

	@Override
	public int getPluginFunc() {
		return 24;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:rowan";
	}

	@Override
	public void changeConfigs(JSONObject json) {
		// A SenderId key replaces the sender id that requestToken and deleteToken use; on a JSON
		// error the previous id is kept.
		try {
			if (json.has("SenderId"))
				mGoogleSenderId = json.getString("SenderId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	/**
	 * Writes output only after setDebugMode(true).
	 */
	private void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	@Override
	public void setDebugMode(boolean isDebugMode) {
		bDebug = isDebugMode;
	}

	private GoogleApiClient mGoogleApiClient = null;
	private boolean mIntentInProgress = false;
	/**
	 * Field initializers run top to bottom, so mContext must be assigned before googleAvailable
	 * below, which is computed from it at construction.
	 */
	private Activity mContext = PluginUtils.getInstance().getMainActivity();
	private boolean mInited = false;
	/**
	 * -1 means no pending request; sendCommand answers a second request with result 2 while one is
	 * pending.
	 */
	private int curRequestCode = -1;
	private int curPushRequestCode = -1;
	private int curRequestType = 0; // 1 login, 2 logout, 3 revoke; 4-6 push token
	/**
	 * Request codes registered for the error dialog (10) and the sign-in resolution (20);
	 * onActivityResult only acts on codes matching these.
	 */
	private int recoverRequest = -1;
	private int signRequest = -1;

	// google service token
	private String mGooglePushToken = null;
	private String mGoogleSenderId = null;

	private ConnectionResult mConnectionResult;

	private int googleAvailable = GooglePlayServicesUtil
			.isGooglePlayServicesAvailable(mContext);

	/**
	 * Example: the first login has mInited false, so this builds the client and connects, then
	 * returns. onConnected sets mInited and, while curRequestCode is still set, calls back here,
	 * now connected, to read the current person.
	 */
	private void doRequest() {
		if (curRequestType == 4) {
			requestToken();
		} else if (curRequestType == 5) {
			deleteToken();
		} else if (curRequestType == 6) {
			// Type 6 is an opt 3 command with neither init nor delete; it is answered with result
			// 1 and {"code":2}.
			PluginUtils.onPluginResultAsync(curPushRequestCode, 1,
					"{\"code\":2}");
			curPushRequestCode = -1;
		} else if (!mInited) {
			mGoogleApiClient = new GoogleApiClient.Builder(mContext)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN).build();
			mGoogleApiClient.connect();
		} else if (!mGoogleApiClient.isConnecting()) {
			if (!mGoogleApiClient.isConnected()) {
				// A stored failure with a resolution starts the sign-in flow once;
				// mIntentInProgress blocks a second launch until onActivityResult clears it.
				// Without a resolution the request fails and the next one connects again.
				if (mConnectionResult != null) {
					if (mConnectionResult.hasResolution()
							&& !mIntentInProgress) {
						try {

							mIntentInProgress = true;
							signRequest = PluginUtils.getInstance()
									.registerRequestCode(this, 20);
							mConnectionResult.startResolutionForResult(
									mContext, signRequest);
							// The result is cleared so that the next failure callback stores a
							// fresh one.
							mConnectionResult = null;
						} catch (IntentSender.SendIntentException e) {
							mIntentInProgress = false;
							mGoogleApiClient.connect();
							LogD("Error sending the resolution Intent, connect() again.");
						}
					} else if (!mConnectionResult.hasResolution()) {
						mConnectionResult = null;
						onNormalFail(4);
					}
				} else {
					mGoogleApiClient.connect();
				}

			} else {
				if (curRequestType == 1) {
					Person currentUser = Plus.PeopleApi
							.getCurrentPerson(mGoogleApiClient);
					if (currentUser != null) {
						LogD(String
								.format("Current Person Got! Name:%s, Desc:%s; Id:%s; Url:%s",
										currentUser.getName(),
										currentUser.getAboutMe(),
										currentUser.getId(),
										currentUser.getUrl()));
						// Only the person id goes back to the caller, as {"id":"..."}.
						PluginUtils.onPluginResultAsync(
								curRequestCode,
								0,
								String.format("{\"id\":\"%s\"}",
										currentUser.getId()));
					} else {
						LogD("Cannot get Current Person!");
						PluginUtils.onPluginResultAsync(curRequestCode,
								4,
								"{\"code\":2}");
					}
					curRequestCode = -1;
				} else if (curRequestType == 2) {
					if (mGoogleApiClient.isConnected()) {
						Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
						PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
						curRequestCode = -1;
						// The result is sent before the reconnect, so the reconnect's onConnected
						// finds curRequestCode at -1 and does not run the request again.
						mGoogleApiClient.reconnect();
					}
				} else if (curRequestType == 3) {
					if (mGoogleApiClient.isConnected()) {
						Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
						Plus.AccountApi
								.revokeAccessAndDisconnect(mGoogleApiClient)
								.setResultCallback(
										new ResultCallback<Status>() {
											@Override
											public void onResult(Status status) {
												if (status.isSuccess()) {
													PluginUtils
															.onPluginResultAsync(
																	curRequestCode,
																	0, null);
												} else {
													PluginUtils
															.onPluginResultAsync(
																	curRequestCode,
																	4,
																	null);
												}
												mGoogleApiClient.reconnect();
												curRequestCode = -1;
											}
										});
					}
				}

			}
		}
	}

	/**
	 * Fails the pending request of the command opt (4 account, 3 push token) with code 1.
	 */
	private void onNormalFail(int opt) {
		// An opt with no pending request, or any other opt value, does nothing.
		if (opt == 4 && curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curRequestCode,
					4, "{\"code\":1}");
			curRequestCode = -1;
		} else if (opt == 3 && curPushRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curPushRequestCode,
					4, "{\"code\":1}");
			curPushRequestCode = -1;
		}
	}

	@Override
	public void sendCommand(int request, int opt, final JSONObject json) {
		boolean showDialog = false;
		// Saved so that a push command does not overwrite the account request's type (restored at
		// the end).
		int loginType = curRequestType;
		if (opt == 4) {
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(request, 2, null);
				return;
			}
			curRequestCode = request;
			curRequestType = 1;
			if (json != null) {
				try {
					if (json.has("click")) {
						showDialog = json.getBoolean("click");
					}
					// logout is checked before signout, so when both are true the request becomes
					// a logout.
					if (json.has("logout") && json.getBoolean("logout"))
						curRequestType = 2;
					else if (json.has("signout") && json.getBoolean("signout"))
						curRequestType = 3;
				} catch (JSONException e) {
					LogE("JSON Error", e);
				}
			}
		} else if (opt == 3) {
			if (curPushRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(request, 2, null);
				return;
			}
			curPushRequestCode = request;
			curRequestType = 6;
			if (json != null) {
				try {
					if (json.has("init") && json.getBoolean("init"))
						curRequestType = 4;
					else if (json.has("delete") && json.getBoolean("delete"))
						curRequestType = 5;
				} catch (JSONException e) {
					LogE("JSON Error", e);
				}
			}
		}
		// When Play Services is unavailable: with click set, the framework's error dialog is shown
		// on the UI thread if the error is recoverable; without it, the pending request of this
		// opt fails with code 1.
		if (googleAvailable != ConnectionResult.SUCCESS) {
			if (showDialog) {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (GooglePlayServicesUtil
								.isUserRecoverableError(googleAvailable)) {
							recoverRequest = PluginUtils.getInstance()
									.registerRequestCode(
											PluginGooglePlus.this, 10);
							GooglePlayServicesUtil.getErrorDialog(
									googleAvailable, mContext,
									recoverRequest).show();
							// Set after the dialog is shown. This keeps Stop from disconnecting
							// and makes onConnectionFailed ignore results until onActivityResult
							// clears it.
							mIntentInProgress = true;
						} else {
							onNormalFail(4);
						}
					}
				});
			} else {
				onNormalFail(opt);
			}
		} else {
			doRequest();
		}
		// Push commands use curRequestType only for the dispatch above; a sign-in still waiting
		// on its connect callback gets its own type back.
		if (opt == 3)
			curRequestType = loginType;
	}

	/**
	 * Without a sender id the pending token request fails at once. The callback runs on the
	 * AsyncTask background thread.
	 */
	private void requestToken() {
		if (mGoogleSenderId != null) {
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(mContext);
					try {
						// register is a blocking network call, hence the background thread. The
						// reply is sent from that thread.
						mGooglePushToken = gcm.register(mGoogleSenderId);
						if (curPushRequestCode >= 0) {
							PluginUtils.onPluginResultAsync(curPushRequestCode, 0,
									mGooglePushToken);
							curPushRequestCode = -1;
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (curPushRequestCode >= 0) {
							PluginUtils.onPluginResultAsync(curPushRequestCode,
									4,
									null);
							curPushRequestCode = -1;
						}
					}
					return mGooglePushToken;
				}
			};
			task.execute();
		} else {
			// Without a sender id the request fails at once with result 4.
			PluginUtils.onPluginResultAsync(curPushRequestCode, 4, null);
			curPushRequestCode = -1;
		}
	}

	private void deleteToken() {
		if (mGoogleSenderId != null) {
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(mContext);
					try {
						gcm.unregister();
						if (curPushRequestCode >= 0) {
							// On success the token that was just unregistered is returned, then
							// the stored token is cleared.
							PluginUtils.onPluginResultAsync(curPushRequestCode, 0,
									mGooglePushToken);
							curPushRequestCode = -1;
						}
						mGooglePushToken = null;
					} catch (IOException e) {
						e.printStackTrace();
						if (curPushRequestCode >= 0) {
							PluginUtils.onPluginResultAsync(curPushRequestCode,
									4,
									null);
							curPushRequestCode = -1;
						}
					}
					return null;
				}
			};
			task.execute();
		} else {
			PluginUtils.onPluginResultAsync(curPushRequestCode, 4, null);
			curPushRequestCode = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes clear mIntentInProgress. Only the recovery dialog also rechecks availability,
		// so later commands see the new state.
		if (requestCode == signRequest || requestCode == recoverRequest) {
			mIntentInProgress = false;
			if (requestCode == signRequest) {
				signRequest = -1;
			} else {
				recoverRequest = -1;
				googleAvailable = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(mContext);
			}
			if (curRequestCode >= 0) {
				if (resultCode == Activity.RESULT_OK) {
					// RESULT_OK retries the request. After a resolution, mConnectionResult is null
					// and the client is not connected, so doRequest calls connect() and
					// onConnected finishes the request.
					doRequest();
				} else {
					// Cancel reports result 2, any other result reports 4, and both drop the
					// pending request.
					if (resultCode == Activity.RESULT_CANCELED) {
						LogD("Cancel during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 2,
								null);
					} else {
						LogD("Error during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode,
								4, null);
					}
					curRequestCode = -1;
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mInited = true;
		// A failure that arrives while a dialog or resolution is open is dropped. Otherwise it is
		// stored, and a pending account request is sent through doRequest to resolve or fail it.
		if (!mIntentInProgress) {
			mConnectionResult = result;
			// 若请求过队列则完成该请求
			if (curRequestCode >= 0) {
				doRequest();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mInited = true;
		// 若请求过队列则完成该请求
		if (curRequestCode >= 0) {
			doRequest();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// After a suspension the client connects again, and onConnected then completes any pending
		// request.
		mGoogleApiClient.connect();
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle type, Bundle bundle) {
		switch (type) {
		case Start:
			// On Start the client connects only while an intent is in progress, which lets the
			// client resume after the resolution screen closes.
			if (mInited && mIntentInProgress) {
				mGoogleApiClient.connect();
			} // 链接GooglePlayService
			break;
		case Stop:
			// Stop disconnects unless a resolution or dialog is open, so that flow keeps its
			// connection.
			if (mInited && mGoogleApiClient.isConnected() && !mIntentInProgress)
				mGoogleApiClient.disconnect();
			break;
		case Resume:
			// Resume refreshes availability so that the next sendCommand uses the current Play
			// Services state.
			googleAvailable = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(mContext);
			break;
		default:
			break;
		}
	}

}
