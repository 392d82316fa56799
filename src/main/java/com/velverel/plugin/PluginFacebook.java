/*
 * Connects host commands to the Facebook Android SDK to share an app link, sign in, or fetch the
 * user's profile or friends, and reports each outcome through PluginUtils.onPluginResultAsync.
 * sendCommand accepts one request at a time and records it in curRequestCode, where -1 means idle;
 * each result path sets it back to -1. Sign-in and permission requests return through
 * statusCallback. It resumes shareToFacebook when a share payload is waiting in requestInfos, and
 * calls loginToFacebook otherwise. SDK work runs on the main activity's UI thread. The host must
 * forward lifecycle events and activity results so that uiHelper exists and native share dialogs
 * can report back.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.velverel.lib.AlphaProgressDialog;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the command entry point, the UI-thread runnables and the SDK
 * callbacks, which all read and reset the same pending request state.
 */
public class PluginFacebook implements InterfacePlugin {
	private static final String LOG_TAG = "SocialFacebook";
	/**
	 * Static, so one setDebugMode call affects every instance; it gates only LogD.
	 */
	protected static boolean bDebug = false;

	/**
	 * Logs whatever bDebug is set to, and also prints the stack trace.
	 */
	protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}
	
	protected static void LogD(String msg) {
		if (bDebug)
			Log.d(LOG_TAG, msg);
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}
	
	/**
	 * Created only by the Create lifecycle event, so onActivityResult and the other lifecycle
	 * cases depend on Create having come first.
	 */
	UiLifecycleHelper uiHelper;

	/**
	 * Share payload with link, name and description, plus optional caption and picture; a non-null
	 * value tells statusCallback to resume sharing rather than login.
	 */
	private Bundle requestInfos = null;
	
	/**
	 * Presents a share dialog only once the session is opened and, in publish mode,
	 * publish_actions is granted; otherwise it starts an open or permission request whose callback
	 * runs this method again.
	 */
	private void shareToFacebook(){
		mContext.runOnUiThread(new Runnable(){
			 @SuppressWarnings("deprecation")
			public void run(){
				Session session = Session.getActiveSession();
				 // A closed session cannot be reopened, so a fresh one is built and made the
				 // active session.
				 if (session == null || session.isClosed()) {
					 session = new Session.Builder(mContext).build();
					 Session.setActiveSession(session);
				 }
				 
				 List<String> permissions = new ArrayList<String>();
				 if(m_bNeedPublish){
					 permissions.add("publish_actions");
				 }
				 
				 // Publish mode asks for publish_actions when opening; read mode opens with no
				 // explicit permissions.
				 if (!session.isOpened()){
					 Session.OpenRequest openRequest = new Session.OpenRequest(mContext);
					 
					 openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
					 openRequest.setCallback(statusCallback);
					 
					 if(m_bNeedPublish){
						 openRequest.setPermissions(permissions);
						 session.openForPublish(openRequest);
					 }else{
						 session.openForRead(openRequest);
					 }
				 }else{
					if(m_bNeedPublish){
						// permissions.get(0) is publish_actions, the only entry added when
						// m_bNeedPublish is set; returning here leaves the share to resume from
						// statusCallback once the grant arrives.
						if(!session.isPermissionGranted(permissions.get(0))){
							Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mContext, permissions);
							newPermissionsRequest.setCallback(statusCallback);
							session.requestNewPublishPermissions(newPermissionsRequest);
							return;
						}
					}
					
				   FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(mContext);
				   // canPresent reports whether the native share dialog is available; its result
				   // arrives in onActivityResult, which is why the call is tracked on uiHelper;
				   // otherwise a web feed dialog is used.
				   if(builder.canPresent()){
				       builder.setLink(requestInfos.getString("link"));
				       builder.setName(requestInfos.getString("name"));
				       if(requestInfos.containsKey("caption"))
				       builder.setCaption(requestInfos.getString("caption"));
				       builder.setDescription(requestInfos.getString("description"));
				       if(requestInfos.containsKey("picture"))
				       builder.setPicture(requestInfos.getString("picture"));
				       
				       uiHelper.trackPendingDialogCall(builder.build().present());
				   }else{
					   // The whole requestInfos bundle is passed as the feed dialog's parameters,
					   // so its keys become the dialog's fields.
					   WebDialog.FeedDialogBuilder wbuilder = new WebDialog.FeedDialogBuilder(mContext, session, requestInfos);
					   
					   wbuilder.setOnCompleteListener(new WebDialog.OnCompleteListener(){

						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// Publish mode with a post_id reports 0 plus the id, and without one
							// reports 2; read mode success reports 0. A cancellation exception
							// reports 2, and any other error reports 4.
							if(error == null){
								if(m_bNeedPublish){
									final String postId = values.getString("post_id");
									if (postId != null) {
										PluginUtils.onPluginResultAsync(curRequestCode, 0, postId);
									}else{
										PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
									}
								}else{
									PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
								}
							} else {
								if (error instanceof FacebookOperationCanceledException) {
								    PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
								}else{
									PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
								}
							}
							// Returning to idle lets the next sendCommand be accepted.
							curRequestCode = -1;
						}
					   
				   });
					   
					   WebDialog shareDialog = wbuilder.build();
					   shareDialog.show();
				   }
				}
			}
		});
	}
	
	/**
	 * Shared by every open and permission request in both the share and login flows, so it decides
	 * which flow to resume.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        if (exception != null) {
	        	LogD("login exception:" + exception.toString());
	        	// An authorization failure discards the token and the active session, so the next
	        	// attempt builds a fresh session.
	        	if(exception instanceof FacebookAuthorizationException){
	        		session.closeAndClearTokenInformation();
	        		Session.setActiveSession(null);
	        	}
	        	// Failure is reported only while a request is pending, so repeated failing
	        	// callbacks after the reset emit nothing.
	        	if(curRequestCode >= 0){
					PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
					curRequestCode = -1;
				}
	            return;
	        }
	        // States other than opened produce nothing here; a later callback for the same session
	        // handles the open.
	        if (session.isOpened()) {
	        	if(requestInfos != null)
	        	 shareToFacebook();
	        	else
	        	  loginToFacebook();
	        }
	    }
	};
	
	/**
	 * Non-null only while a Graph request shows the spinner; closeLoading and mCancelListener both
	 * clear it.
	 */
	private ProgressDialog mSpinner;
	
	/**
	 * Cancelling the loading spinner ends the pending request as cancelled. A Graph callback that
	 * arrives later is dropped, as it no longer belongs to curRequestCode.
	 */
	private DialogInterface.OnCancelListener mCancelListener =  new DialogInterface.OnCancelListener () {
		@Override
		public void onCancel(DialogInterface dialog) {
			PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
			curRequestCode = -1;
			mSpinner = null;
		}
	};
	
	/**
	 * Shows at most one spinner; setCancelable lets a back press reach mCancelListener.
	 */
	private void showLoading() {
		if (mSpinner == null) {
			mSpinner = new AlphaProgressDialog(mContext) ;
			
			mSpinner.show();
			mSpinner.setOnCancelListener(mCancelListener);
			mSpinner.setCancelable(true);
		}
	}
	
	private void closeLoading() {
		if (mSpinner != null) {
			mSpinner.dismiss();
			mSpinner = null;
		}
	}
	
	/**
	 * curRequestType selects the work once the session is open: 0 fetches the user id, 1 fetches
	 * id, name and email as JSON, and 2 fetches the friends list. Sign-in asks for user_friends
	 * and email up front.
	 */
	private void loginToFacebook(){
		mContext.runOnUiThread(new Runnable(){
			 @SuppressWarnings("deprecation")
			public void run(){
				 List<String> permissions = new ArrayList<String>();
				 permissions.add("user_friends");
				 permissions.add("email");
				 // Captured so each Graph callback can tell whether its request is still the
				 // current one after a cancel.
				 final int requestCode = curRequestCode;
				 
				 Session session = Session.getActiveSession();
				 if (session == null || session.isClosed()) {
					 session = new Session.Builder(mContext).build();
					 Session.setActiveSession(session);
				 }
				 
				 if (!session.isOpened()) {
					 // Clearing the share payload makes statusCallback come back here after
					 // sign-in instead of sharing.
					 requestInfos = null;
				     Session.OpenRequest openRequest = new Session.OpenRequest(mContext);
				     openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				     openRequest.setPermissions(permissions);
				     openRequest.setCallback(statusCallback);
				     
				     session.openForRead(openRequest);
				 }else{
				     // Type 0 needs no extra permission; trimming fields to id keeps the response
				     // small, and the result is the bare id string.
				     if(curRequestType == 0){
				        showLoading();
				 				 
						Request request = Request.newMeRequest(session,
							new Request.GraphUserCallback(){
			            	 			
			        		// callback after Graph API response with user
								public void onCompleted(GraphUser user, Response response) {
									 if (requestCode != curRequestCode)
										 return;
									 if (response.getError() != null) {
										 PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
									 }else{
										 PluginUtils.onPluginResultAsync(curRequestCode, 0, user.getId());
									 }
									 curRequestCode = -1;
									 closeLoading();
								}
	        	  		});
						
						Bundle params = request.getParameters();
						params.putString("fields", "id");
						Request.executeBatchAsync(request);
				     }else if(curRequestType == 1){
				    	 // Without email, both read permissions are requested again;
				    	 // statusCallback then re-enters this method, which takes the else branch
				    	 // once email is granted.
				    	 if(!session.isPermissionGranted("email")){
					    	requestInfos = null;
						    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mContext, permissions);
							newPermissionsRequest.setCallback(statusCallback);
							session.requestNewReadPermissions(newPermissionsRequest);
				    	 }else{
				    		showLoading(); 
				    		 
				 			Request request = Request.newMeRequest(session,
									new Request.GraphUserCallback(){
					            	 			
					        		// callback after Graph API response with user
										public void onCompleted(GraphUser user, Response response) {
											 if (requestCode != curRequestCode)
												 return;
											 if (response.getError() != null) {
												 PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
											 }else{
												 // Reports the user's raw Graph JSON as a string,
												 // holding whichever of id, name and email the
												 // response returned.
												 PluginUtils.onPluginResultAsync(curRequestCode, 0, user.getInnerJSONObject().toString());
											 }
											 curRequestCode = -1;
											 closeLoading();
										}
			        	  		});
									
									Bundle params = request.getParameters();
									params.putString("fields", "id,name,email");
									Request.executeBatchAsync(request);
				    	 }
				     }else if(curRequestType == 2){
				    	// Same re-entry pattern as type 1, gated on user_friends instead of email.
				    	if(!session.isPermissionGranted("user_friends")){
					        requestInfos = null;
						    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mContext, permissions);
							newPermissionsRequest.setCallback(statusCallback);
							session.requestNewReadPermissions(newPermissionsRequest);
				    	}else{
				    		showLoading();
				    		
				            Request request = Request.newMyFriendsRequest(session, 
                                new Request.GraphUserListCallback() {
                            
    	                        public void onCompleted(List<GraphUser> users, Response response) {
    	                           if (requestCode != curRequestCode)
    	                        	   return;
    	                           if (response.getError() == null){
    	                        	   // Each friend's raw JSON object, with id and picture, goes
    	                        	   // into one array string; an empty list reports "[]".
    	                        	   JSONArray jarray = new JSONArray();
    	                        	   for (GraphUser user : users) {
    	                        		   jarray.put(user.getInnerJSONObject());
    	                        	   }
    	                        	   PluginUtils.onPluginResultAsync(curRequestCode, 0, jarray.toString());
    	                           }else{
    	                        	   PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
    	                           }
    	                           curRequestCode = -1;
    	                           closeLoading();
    	                        }
                            });
        	 
                            Bundle params = request.getParameters();
                            params.putString("fields", "id,picture");
                            // The callback reads only this one response, so at most 100 friends
                            // are reported.
                            params.putInt("limit", 100);
        	 
                            Request.executeBatchAsync(request);
				    	}
				     }
				 }
			 }
		  });
	}
	
	/**
	 * Reports success with code 0 whether or not a session existed.
	 */
	private void logoutFacebook() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null) {
					session.closeAndClearTokenInformation();
				}
				Session.setActiveSession(null);
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
				curRequestCode = -1;
			}
			
		});
	}
	
	@Override
	public int getPluginFunc() {
		return 18;
	}
	
	@Override
	public String getPluginInfo() {
		return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:1.0; Platform:Android; Programmer:dev";

	}
    
	/**
	 * -1 means idle; any non-negative value makes sendCommand reject new commands.
	 */
	private int curRequestCode = -1;
	
	/**
	 * Set only by the login command, which resets it to 0 before reading rtype.
	 */
	private int curRequestType;

	/**
	 * The activity comes from the PluginUtils singleton and is used for every UI-thread call and
	 * dialog.
	 */
	public PluginFacebook() {
		mContext = PluginUtils.getInstance().getMainActivity();
		requestInfos = null;
		mSpinner = null;
		m_bNeedPublish = false;
	}
	
	private Activity mContext;
	
	private boolean m_bNeedPublish;
	@Override
	public void changeConfigs(JSONObject params) {
		if(params.has("needPublish"))
		  m_bNeedPublish = params.optBoolean("needPublish");
	}
	
	
    @Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		// A busy plugin rejects the new command with code 2 under that command's own code and
		// leaves the pending request untouched.
		if (curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(requestCode, 2, null);
		} else {
			curRequestCode = requestCode;
			if (func == 1) {
				      // Defaults are the store page for this package, with the app label as the
				      // name.
				      String link = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
				      String caption = null;
					  String name = "";
					  String description = "";
					  String picture = null;
					  // A missing "text" makes getString throw before url, image and caption are
					  // read, yet the share still goes ahead with the defaults and an empty
					  // description.
					  try{
						  PackageManager packageManager = mContext.getApplicationContext().getPackageManager();
						  ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
						  name = (String) packageManager.getApplicationLabel(applicationInfo);
				          description = params.getString("text");
						  if(params.has("url")){
							  link = params.getString("url");
						  }
						  if(params.has("image")){
							  String strPic = params.getString("image");
							  // Only values starting with "http" become the picture; a local path
							  // such as "/sdcard/a.png" is dropped.
							  if(strPic.startsWith("http"))
							     picture = strPic;
						  }
						  if(params.has("caption")){
							  caption = params.getString("caption");
						  }
					  } catch (PackageManager.NameNotFoundException e) {
						  e.printStackTrace();
					  }catch (JSONException e) {
						 e.printStackTrace();
					  }
					  // Each share command builds its own payload; a share resumed by statusCallback
					  // after a sign-in keeps the pending one.
					  requestInfos = new Bundle();
					  requestInfos.putString("link", link);
					  requestInfos.putString("name", name);
					  if(caption != null)
					   requestInfos.putString("caption", caption);
					  requestInfos.putString("description", description);
					  if(picture != null)
					   requestInfos.putString("picture", picture);
					  shareToFacebook();
		    }else if(func == 4){
		    	requestInfos = null;
				curRequestType = 0;
		    	if(params != null){
		    		try {
						if(params.has("logout")){
							// A logout of true returns before any login; false falls through to
							// reading rtype.
							if(params.getBoolean("logout")){
								logoutFacebook();
								return;
							}
						}
						
						if(params.has("rtype")){
							curRequestType = params.getInt("rtype");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}
		    	loginToFacebook();
		    }
		  }
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			 @Override
			 public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				LogE(error.toString(), error);
				PluginUtils.onPluginResultAsync(curRequestCode, 4, error.toString());
				curRequestCode = -1;
			 }

			 @Override
			 public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				// A completed "post" gesture reports 0, with the post id in publish mode. Any
				// other completed gesture reports 2, and an incomplete dialog reports 4.
				if (FacebookDialog.getNativeDialogDidComplete(data)) {
					String action = FacebookDialog.getNativeDialogCompletionGesture(data);
					if ("post".equals(action)) {
						if(m_bNeedPublish){
					    	final String postId = FacebookDialog.getNativeDialogPostId(data);
					    	PluginUtils.onPluginResultAsync(curRequestCode, 0, postId);
						}else{
							PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
						}
					} else {
						PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
					}  
				} else {
					PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
				}
				curRequestCode = -1;
			 }
		});
	}
   
	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		switch(lifeCycle){
		case Create:
			uiHelper = new UiLifecycleHelper(mContext, null);
		    uiHelper.onCreate(otherParam);
			break;
		case Destroy:
			uiHelper.onDestroy();
			break;
		case Stop:
			uiHelper.onStop();
			break;
		case Resume:
			uiHelper.onResume();
			AppEventsLogger.activateApp(mContext);
			break;
		case Pause:
			uiHelper.onPause();
			AppEventsLogger.deactivateApp(mContext);
			break;
		case Save:
			uiHelper.onSaveInstanceState(otherParam);
			break;
		default:
			break;
		}		
	}
}
