/*
 * Connects to the Tapjoy SDK on demand and runs ad, offer-wall and login requests, reporting each
 * outcome through PluginUtils.onPluginResultAsync with a numeric result code. One request is
 * tracked at a time in curRequestCode, where -1 means idle, and the path that finishes a request
 * reports it and resets the field to -1. Command 2 stores its options in mConfig and connects
 * first if needed; connectSuccess then replays the command. It then opens the offer wall,
 * completes a login at once, or sends a TJEvent whose callbacks close the spinner and deliver the
 * result.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTapjoy implements InterfacePlugin, TapjoyConnectNotifier
{
	private Activity mActivity;
	/**
	 * Cancelling the spinner reports result 2 for the pending request and frees the slot.
	 * mCanceled stays true until showLoading creates a new spinner, so content that arrives late
	 * is not shown.
	 */
	private DialogInterface.OnCancelListener onCommandCancelListener = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			mSpinner = null;
			mCanceled = true;
			if(curRequestCode >= 0)
			{
				PluginUtils.onPluginResultAsync(curRequestCode, 2, "");
				curRequestCode = -1;
			}
		}
	};
	/**
	 * Handles the callbacks for the event sent by sendCommand. Result 0 is reported only when
	 * shown content disappears, while a failed send reports 4.
	 */
	private TJEventCallback mPlacementListener = new TJEventCallback()
	{
        @Override
        public void sendEventCompleted(TJEvent event, boolean success)
        {
            // With no content the caller gets result 4 with "empty"; with content but no preload
            // it is shown at once unless cancelled, and with preload enabled showing waits for
            // contentIsReady.
            if (!event.isContentAvailable())
            {
            	closeLoading();
            	if(curRequestCode >= 0)
            	{
            		PluginUtils.onPluginResultAsync(curRequestCode, 4, "empty");
            		curRequestCode = -1;
            	}
            }
            else if(!event.isPreloadEnabled())
            {
            	closeLoading();
            	if(!mCanceled)
            	{
            		event.showContent();
            	}
            }
        }

        @Override
        public void sendEventFail(TJEvent event, TJError error)
        {
        	closeLoading();
            if(curRequestCode >= 0)
            {
    			PluginUtils.onPluginResultAsync(curRequestCode, 4, "");
    			curRequestCode = -1;
            }
        }

        // Only reached when preload was enabled; errorCode is not checked before showing.
        @Override
        public void contentIsReady(TJEvent event, int errorCode)
		{
			closeLoading();
			if(!mCanceled)
			{
				event.showContent();
			}
		}

        @Override
        public void didRequestAction(TJEvent event, TJEventRequest eventRequest) { }

        @Override
        public void contentDidShow(TJEvent event)
        {
        	closeLoading();
        }

        @Override
        public void contentDidDisappear(TJEvent event)
        {
        	closeLoading();
            if(curRequestCode >= 0)
            {
            	PluginUtils.onPluginResultAsync(curRequestCode, 0, "");
    			curRequestCode = -1;
            }
        }
    };

	/**
	 * connected and connecting together make startConnect issue a single connect request;
	 * connectSuccess or connectFail clears connecting.
	 */
	private boolean connected = false;
	private boolean connecting = false;
	/**
	 * Options persist across requests, so a key omitted from a later command keeps the last value
	 * given.
	 */
	private Hashtable<String, String> mConfig = new Hashtable<String, String>();
	private AlphaProgressDialog mSpinner = null;
	private int curRequestCode = -1;
	/**
	 * 1 when details has "type", else 2 when it has "login", else 0; 0 opens the offer wall, 1
	 * sends an event, 2 only sets the user ID.
	 */
	private int curAdsType = 0;
	private boolean mDebug = false;
	private boolean mCanceled = false;
		
	@Override
	public int getPluginFunc()
	{
		return 12;
	}

	@Override
	public String getPluginInfo()
	{
		return "Brief: Android Tapjoy Plugin; PluginVersion:0.1; SDK Version:10.0; Platform:Android; Programmer:devteam";
	}

	/**
	 * A spinner is created only when none is showing, so repeated calls keep a single dialog; a
	 * new one also clears mCanceled. Both callers run it inside runOnUiThread.
	 */
	private void showLoading()
	{
		if(mSpinner == null)
		{
			mSpinner = new AlphaProgressDialog(mActivity);
			mSpinner.show();
			mSpinner.setCancelable(true);
			mSpinner.setOnCancelListener(onCommandCancelListener);
			mCanceled = false;
		}
	}
	
	private void closeLoading()
	{
		if(mSpinner != null)
		{
			mSpinner.dismiss();
			mSpinner = null;	
		}
	}
	
	/**
	 * Only keys present in configs are overwritten; absent keys keep their earlier values.
	 */
	@Override
	public void changeConfigs(JSONObject configs)
	{
		try
		{
			if(configs.has("TapjoyAppId"))
			{
				mConfig.put("TapjoyAppId", configs.getString("TapjoyAppId"));
			}
			
			if(configs.has("TapjoySecretKey"))
			{
				mConfig.put("TapjoySecretKey", configs.getString("TapjoySecretKey"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * If the app ID or secret key was never configured, mConfig.get yields null, and that null is
	 * passed to requestTapjoyConnect.
	 */
	public void startConnect()
	{
		if(!connected && !connecting)
		{
			connecting = true;
			
			Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
			connectFlags.put("enable_logging", "false");
			TapjoyConnect.enableLogging(false);
			TapjoyConnect.requestTapjoyConnect(mActivity, mConfig.get("TapjoyAppId"), mConfig.get("TapjoySecretKey"), connectFlags, this);
		}
		
	}
	
	@Override
	public void setDebugMode(boolean d)
	{
		mDebug = d;
	}

	/**
	 * commandId 2 runs a request; 3 reports 1 when connected and details is non-null, else 4; any
	 * other id reports nothing.
	 */
	@Override
	public void sendCommand(int requestCode, int commandId, JSONObject details)
	{
		if(commandId == 2)
		{
			if(details != null)
			{
				// A new request while one is pending gets result 2 at once, and the pending
				// request is kept.
				if(curRequestCode >= 0)
				{
					PluginUtils.onPluginResultAsync(requestCode, 2, "");
					return;
				}
				curRequestCode = requestCode;
				
				if(details.has("uid"))
				{
					mConfig.put("uid", details.optString("uid"));
				}
				if(details.has("sid"))
				{
					mConfig.put("sid", details.optString("sid"));
				}
				
				if(details.has("eventName"))
				{
					mConfig.put("eventName", details.optString("eventName"));
				}
				
				if(details.has("preload"))
				{
					// optInt returns 0 for a non-numeric value, so anything other than 1 stores
					// "false".
					mConfig.put("preload", details.optInt("preload") == 1 ? "true" : "false");
				}
				
				if(details.has("type"))
				{
					curAdsType = 1;
				}
				else if(details.has("login"))
				{
					curAdsType = 2;
				}
				else
				{
					curAdsType = 0;
				}
			}
			
			if(mActivity == null)
			{
				mActivity = PluginUtils.getInstance().getMainActivity();
			}

			// While not connected the request stays pending; if a connect is already running,
			// startConnect does nothing and the earlier connect's callback finishes this request.
			if(!connected)
			{
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run()
					{
						if(curAdsType != 2)
						{
							showLoading();
						}
						
						startConnect();
					}
				});
			}
			else
			{
				// A missing uid turns into the text "null" here, so the user ID becomes
				// "null.android.1.0.tapjoy.TP".
				TapjoyConnect.getTapjoyConnectInstance().setUserID(mConfig.get("uid") + ".android.1.0.tapjoy.TP");
				// A login needs only the user ID, so it completes at once without a spinner.
				if(curAdsType == 2)
				{
					PluginUtils.onPluginResultAsync(curRequestCode, 0, "");
					curRequestCode = -1;
				}
				else
				{
					mActivity.runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							if(curAdsType == 0)
							{
								// Result 0 is sent right after showOffers is called, not when the
								// offer wall closes.
								closeLoading();
								TapjoyConnect.getTapjoyConnectInstance().showOffers();
								PluginUtils.onPluginResultAsync(curRequestCode, 0, "");
								curRequestCode = -1;
							}
							else
							{
								String eventName = mConfig.get("eventName");
								if(eventName == null)
								{
									eventName = "Watch Video";
								}
								showLoading();
								TJEvent event = new TJEvent(mActivity, eventName, mPlacementListener);
								if("true".equals(mConfig.get("preload")))
								{
									event.enablePreload(true);
								}
								event.send();
							}
						}
					});
				}
				
			}
		}
		else if (commandId == 3)
		{
			if(connected && details != null)
			{
				PluginUtils.onPluginResultAsync(requestCode, 1, "");
			}
			else
			{
				PluginUtils.onPluginResultAsync(requestCode, 4, "");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	/**
	 * connected stays false, so the next command tries to connect again.
	 */
	@Override
	public void connectFail()
	{
		connecting = false;
		closeLoading();
		showNotSupport();
		if(curRequestCode >= 0)
		{
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"reason\":\"cannot connect\"}");
			curRequestCode = -1;
		}
	}

	@Override
	public void connectSuccess()
	{
		connecting = false;
		connected = true;
		closeLoading();
		// This re-enters sendCommand with null details, so the options stored on the first pass
		// are reused and the busy check is skipped; a request cancelled meanwhile is not resumed.
		if(curRequestCode >= 0)
		{
			sendCommand(curRequestCode, 2, null);
		}
	}

	private void showNotSupport()
	{
		// The dialog has only a dismiss button with no listener; it runs on the UI thread because
		// connectFail may not.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.tapjoy_notsupport_title);
		        builder.setMessage(R.string.tapjoy_notsupport_text);
		        builder.setNegativeButton(R.string.tapjoy_notsupport_cancel, null);
		        builder.create().show();
			}
		});
	}
	
	/**
	 * Resume and pause are forwarded only after a successful connect; other states, Destroy
	 * included, are ignored.
	 */
	@Override
	public void onLifeCycle(ActivityLifeCycle state, Bundle otherParam)
	{
		switch (state)
		{
			case Start:
				if(connected)
				{
					TapjoyConnect.getTapjoyConnectInstance().appResume();
				}
				break;
			case Stop:
				if(connected)
				{
					TapjoyConnect.getTapjoyConnectInstance().appPause();
				}
				break;
			default:
				break;
		}
	}
}
