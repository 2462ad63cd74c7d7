/*
 * Bridges a WebView's JavaScript to the Facebook Android SDK. Each @JavascriptInterface method
 * takes a callbackIndex, starts an asynchronous Graph request or dialog against the active
 * Session, and on completion passes a JSON string back through the host activity's
 * JavascriptClient.dispatchToJS. The constructor needs an activity that implements
 * JavascriptClient, and that same activity supplies the context for connectivity checks and the UI
 * thread for dialogs. The only state shared between calls is the connection flag:
 * refreshConnectionState updates it, and getAllowedPermissions only queries while it is true. Most
 * failure paths report an empty JSON array "[]" or a small error object to JavaScript.
 */
package com.telraro.games.social;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.WebDialog;
import com.telraro.games.JavascriptClient;
import com.telraro.util.Connectivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInterface
{
   /**
    * Tag used for every Log call in this class.
    */
   private static final String TAG = "FBInterface";
   
   public static final boolean DEBUG = false;
   
   /**
    * Facebook permission requested before publishing on behalf of the user.
    */
   public static final String PUBLISH_ACTIONS = "publish_actions";
   
   /**
    * Supplies the application context for connectivity checks, hosts permission requests, and
    * provides runOnUiThread for dialogs.
    */
   private final Activity mActivity;
   /**
    * The same object as mActivity, cast to JavascriptClient; every result leaves this class
    * through its dispatchToJS(payload, callbackName).
    */
   private JavascriptClient jsClient;
   /**
    * The open state most recently reported to JavaScript through facebookStatusUpdate. It starts
    * false, so the first opened session found is always reported.
    */
   private boolean connection = false;
   
   public FacebookInterface(Activity activity)
   {
      this.mActivity = activity;
      // The check runs after mActivity is assigned but before the cast, so a wrong activity type
      // fails here with a clear message rather than a ClassCastException.
      if ( !(activity instanceof JavascriptClient) )
         throw new IllegalArgumentException("Activity is expected to implement JavascriptClient");
      
      this.jsClient = (JavascriptClient)activity;
   }
   
   /**
    * Checking facebook connection based in two factors:
    * * Device connectivity
    * * If the session parameter is null and there is a current valid connection then disconnect
    */
   private boolean isNotConnected(Session session) 
   {
     // Returns true when the device is offline, or when there is no session although JavaScript
     // was last told it is connected. A null session with connection already false returns false,
     // so the caller then sends nothing.
     return  (Connectivity.isConnected(mActivity.getApplicationContext()) == false) 
           || (session == null && this.connection == true) ;
   }
   
   /**
    * Reports the current facebook connection state to javascript
    * through the facebookStatusUpdate callback.
    */
   public void refreshConnectionState()
   {
      // The state is read from the SDK's active session on every call, not from this object.
      Session session = Session.getActiveSession();
      
      //check if facebook is connected
      if (isNotConnected(session))
      {
         // JavaScript receives false with no token. Resetting the flag lets the next opened
         // session be reported again.
         jsClient.dispatchToJS("{\"response\": false}", "facebookStatusUpdate");
         this.connection = false;
         return;
      }
      else if (session != null)
      {
         // Dispatches only on change. For example, with connection false and an opened session,
         // JavaScript gets {"response":true,"token":...} and the flag becomes true; repeating the
         // call with the same state sends nothing.
         if (session.isOpened() != this.connection) 
         	//update facebook connection state only if it is different
         {
            JSONObject obj = new JSONObject();
            try
            {
               obj.put("response", session.isOpened());
               obj.put("token", session.getAccessToken());
               jsClient.dispatchToJS(obj.toString(), "facebookStatusUpdate");
               // The flag is set only after a successful dispatch, so if building the JSON throws,
               // the flag stays unchanged and the next refresh tries again.
               this.connection = session.isOpened();
            }
            catch (JSONException e)
            {
               Log.e(TAG, "refreshConnectionState", e);
            }
         }
      }
   }
     
   @JavascriptInterface
	public void getUserInfo(final String callbackIndex)
	{
		// On success the raw inner JSON of the Graph response is sent, not a re-serialised
		// GraphUser; a null user becomes "[]".
		Request req = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			
			@Override
			public void onCompleted(GraphUser user, Response response) {
				
				if (user != null) {
					final String userinfoJson = response.getGraphObject().getInnerJSONObject().toString();
					jsClient.dispatchToJS(userinfoJson, callbackIndex);
				} else {
					//no response
					jsClient.dispatchToJS(new JSONArray().toString(), callbackIndex);
				}
			}
		});
		// executeAsync returns at once, and the result reaches JavaScript later from the callback.
		req.executeAsync();
	}
   
   @JavascriptInterface
	public void getAllowedPermissions(final String callbackIndex)
	{		
		// While connection is false no request is made and the callback is never dispatched.
		if (this.connection){
			final Request req = Request.newGraphPathRequest(Session.getActiveSession(), "/me/permissions", new Request.Callback() {
							
				@Override
				public void onCompleted(Response response) {
					try{
						JSONObject permissionsList = new JSONObject();
						// a failed request has no graph object and lists no permissions
						GraphObject graphObject = response.getGraphObject();
						// Flattens the list of {permission, status} entries into one map. For
						// example, data [{"permission":"email","status":"granted"}] gives
						// {"email":"granted"}. A repeated permission name keeps its last status,
						// and a failed request yields {}.
						JSONArray perms = graphObject == null ? new JSONArray() : graphObject.getInnerJSONObject().getJSONArray("data");
						for (int i = 0; i < perms.length(); i++) {
							JSONObject perm = perms.getJSONObject(i);
							permissionsList.put(perm.getString("permission"), perm.getString("status"));
						}
						jsClient.dispatchToJS(permissionsList.toString(), callbackIndex);		
					} catch (JSONException  e) {
						// On a parse error only the log is written; JavaScript receives nothing.
						Log.e(TAG, "getAllowedPermissions", e);
					}
				}
			});
			req.executeAsync();
		}
	}

   @JavascriptInterface
	public void getFriendsAppUsers(final String callbackIndex)
	{
		// The callback is attached later at setCallback, after the fields parameter is added.
		Request req = Request.newGraphPathRequest(Session.getActiveSession(), "me/friends", null);
      // A HashSet makes the joined field order unfixed; the list is only sent as a comma-separated
      // value.
      Set<String> fields = new HashSet<String>();
      String[] requiredFields = new String[] {
          "id",
          "name",
          "picture",
          "first_name",
          "last_name",
          "link",
          "installed"
      };
      
      fields.addAll(Arrays.asList(requiredFields));
      
      // The fields value is added to the request's existing parameter bundle, which is then set
      // back on the request.
      Bundle parameters = req.getParameters();
      
      String friendFields = TextUtils.join(",", fields);
      
      parameters.putString("fields", friendFields);
      req.setParameters(parameters);
		
      req.setCallback(new Request.Callback()
      {	
          @Override
          public void onCompleted(Response response)
          {
             GraphMultiResult multiResult = null;
             List<GraphUser> users = null;
             // a missing or incomplete response leaves users null
             try 
             {
                // Catching NullPointerException covers a response whose result or data is missing,
                // which leaves users null.
                multiResult = response.getGraphObjectAs(GraphMultiResult.class);
                if (multiResult != null)
                {
                   GraphObjectList<GraphObject> data = multiResult.getData();
                   users = data.castToListOf(GraphUser.class);
                }
             }
             catch (NullPointerException e) {}

             ArrayList<String> installed = new ArrayList<String>();
             
             if (users != null)
             {
                for (int i = 0; i < users.size(); i++)
                {
                   GraphUser u = users.get(i);
                   // Keeps only friends whose "installed" property is present, each as its raw
                   // JSON text.
                   if (u.getProperty("installed") != null)
                   {
                      installed.add(u.getInnerJSONObject().toString());
                   }
                }
             }
             // Builds the JSON array text by hand from the kept objects. With no matches the
             // result is "[]".
             String friendsJsonMap = "[" + TextUtils.join(",", installed.toArray()) + "]";
             jsClient.dispatchToJS(friendsJsonMap, callbackIndex);
          }
		});
		req.executeAsync();
	}
   
   @JavascriptInterface
	public void getAppRequests(final String callbackIndex)
	{		
      Request req = Request.newGraphPathRequest(Session.getActiveSession(), "me/apprequests", new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				// The whole apprequests response object is forwarded; a response with no graph
				// object sends "[]".
				if (response.getGraphObject() != null) {
					String responseObj = response.getGraphObject().getInnerJSONObject().toString();
					jsClient.dispatchToJS(responseObj, callbackIndex);
				} else{
					//no response
					jsClient.dispatchToJS(new JSONArray().toString(), callbackIndex);
				}
			}
		});
		req.executeAsync();
	}

   @JavascriptInterface
   public void requirePublishPermissions(final String callbackIndex)
   {
      // Built before the session check and hosted by the activity, which receives the permission
      // flow.
      Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, PUBLISH_ACTIONS);
      
      newPermissionsRequest.setCallback(new Session.StatusCallback()
      {
         @Override
         public void call(Session session, SessionState state, Exception exception)
         {
            List<String> currentPermssions = session.getPermissions();
           
            // Success is judged only by whether the session's permissions now contain
            // publish_actions, not by the reported state; an exception is logged but does not
            // change the reply.
            if (currentPermssions.contains(PUBLISH_ACTIONS) == true)
            {
               jsClient.dispatchToJS("{'success': 'true'}", callbackIndex);
            }
            else 
            {
            	if (exception != null) {
            		Log.e(TAG, "require publish permissions", exception);
            	}
               jsClient.dispatchToJS("{'error': 'true'}", callbackIndex);
            }
         }
      });
      
      Session session = Session.getActiveSession();
      // Without an active session the error is sent at once and the status callback above never
      // runs.
      if (session == null) {
         jsClient.dispatchToJS("{'error': 'true'}", callbackIndex);
         return;
      }
      session.requestNewPublishPermissions(newPermissionsRequest);
   }


   
   @JavascriptInterface
   public void createUserObject(String params, final String callbackIndex)
   {
      try
      {
         // create an object for publishing
         JSONObject data = new JSONObject(params);
         // Expects params shaped like {"object":{"type","title","image", optional
         // "url","data":{...}}}. A missing required key throws JSONException, which is logged, and
         // nothing is dispatched.
         JSONObject obj = data.getJSONObject("object");
         String type = obj.getString("type");
         String title = obj.getString("title");
         String image = obj.getString("image");
         String url = null;
         if (obj.has("url"))
         {
            url = obj.getString("url");
         }
         
         OpenGraphObject graphObject = OpenGraphObject.Factory.createForPost(OpenGraphObject.class, type, title, image, url, "");
         // The nested "data" object becomes the Open Graph object's custom data.
         graphObject.setData(GraphObject.Factory.create(obj.getJSONObject("data")));
         
         Request req = Request.newPostOpenGraphObjectRequest(Session.getActiveSession(), graphObject, new Request.Callback() {
             @Override
             public void onCompleted(Response response) {
                 // On success the raw response text is forwarded unchanged; on error the error is
                 // logged and "[]" is sent.
                 if (response.getError() == null) {
                	 jsClient.dispatchToJS(response.getRawResponse(), callbackIndex);
                 } else {
                	 // a network error carries no result body
                	 Log.e(TAG, response.getError().toString());
                	 jsClient.dispatchToJS(new JSONArray().toString(), callbackIndex);
                 }
              }
         });
         // Execute the request asynchronously.
         req.executeAsync();
         
      }
      catch (JSONException e)
      {
         Log.e(TAG, "createUserObject", e);
      }
   }

   @JavascriptInterface
   public void shareStory(String params, final String callbackIndex)
   {
      
      try
      {
         JSONObject data = new JSONObject(params);
         // "type" names the action, and every top-level key of "object" is copied onto the action.
         // Each value keeps its JSON type, so a nested JSONObject is passed through as is.
         OpenGraphAction postAction = OpenGraphAction.Factory.createForPost(data.getString("type"));
         JSONObject obj = data.getJSONObject("object");
         
         Iterator<String> keys = obj.keys();
         while (keys.hasNext())
         {
            String key = keys.next();
            postAction.setProperty(key, obj.get(key));
         }
         
         Request req = Request.newPostOpenGraphActionRequest(Session.getActiveSession(), postAction, new Request.Callback() {
             @Override
             public void onCompleted(Response response) {
                 if (response.getError() == null) {
                	 // Replies follow the same rule as createUserObject: raw text on success, "[]"
                	 // after an error.
                	 jsClient.dispatchToJS(response.getRawResponse(), callbackIndex);
                 } else {
                	 // a network error carries no result body
                	 Log.e(TAG, response.getError().toString());
                	 jsClient.dispatchToJS(new JSONArray().toString(), callbackIndex);
                 }
              }
          });
         // Execute the request asynchronously.
         req.executeAsync();
      }
      catch (JSONException e)
      {
         Log.e(TAG, "shareStory", e);
      }
   }
   
   /**
    * Flattens a top-level JSON object into a Bundle of strings, with non-string values converted
    * to their text form by getString. Invalid JSON returns whatever keys were copied before the
    * failure, or an empty Bundle if parsing fails at the start.
    */
   private Bundle getParams(String params)
   {
      Bundle returnParams = new Bundle();
      try
      {
         JSONObject data = new JSONObject(params);
         Iterator<String> keys = data.keys();
         while (keys.hasNext())
         {
            String key = keys.next();
            returnParams.putString(key, data.getString(key));
         }
      }
      catch (JSONException e)
      {
         Log.e(TAG, "getParams", e);
      }
      return returnParams;
   }

   @JavascriptInterface
   public void sendRequest(String params, final String callbackIndex)
   {
       final Bundle parameters = getParams(params);      
       
       // Placeholder values from JavaScript are replaced. A message equal to "inviteMessage" in
       // any case gets fixed invite text, and a missing title or "inviteTitle" gets the fixed game
       // title.
       if (parameters.getString("message", "").equalsIgnoreCase("inviteMessage"))
       {
           parameters.putString("message", "come play with me.");
       }
       
       if (parameters.containsKey("title") == false || parameters.getString("title", "").equalsIgnoreCase("inviteTitle"))
       {
           parameters.putString("title", "Football Rush");
       }

       // The WebDialog is built and shown on the UI thread, because WebView calls into
       // @JavascriptInterface methods arrive on a different thread.
       mActivity.runOnUiThread(new Runnable()
       {
          
          @Override
          public void run()
          {
             WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(mActivity, Session.getActiveSession(), parameters); 
              builder.setOnCompleteListener(new WebDialog.OnCompleteListener()
              {
                  public void onComplete(Bundle values, FacebookException error)
                  {
                      if(error != null)
                      {
                          // A user cancel and any other dialog error are reported with different
                          // messages.
                          if (error instanceof FacebookOperationCanceledException)
                          {
                             jsClient.dispatchToJS("{'error': 'Request cancelled'}", callbackIndex);
                          }
                          else
                          {
                             jsClient.dispatchToJS("{'error': 'Network Error'}", callbackIndex);
                          }
                      }
                      else
                      {
                          // Success
                          String requestId = values.getString("request");
                          
                          // Without a request id the dialog closed without sending anything, which
                          // is treated as a cancellation.
                          if(requestId != null)
                          {
                              // Request sent
                              Set<String> keys = values.keySet();
                              JSONObject jsonObject = new JSONObject();
                              try
                              {
                                  for (String key : keys)
                                  {
	                                     // "to" is read as a string array and wrapped into a JSON
	                                     // array. Other result values are copied as they are.
	                                     if (key.equals("to")){
	                                        jsonObject.put(key, JSONObject.wrap(values.getStringArray(key)));
	                                     } else {
	                                    	 jsonObject.put(key, values.get(key));
	                                     }
                                  }
                                  jsClient.dispatchToJS(jsonObject.toString(), callbackIndex);
                             }
                             catch (JSONException e)
                             {
                                 // A JSON failure is only printed, and no reply is dispatched.
                                 e.printStackTrace();
                             }
                              
                          }
                          else
                          {
                              // Request cancelled
                              jsClient.dispatchToJS("{'error': 'Request cancelled'}", callbackIndex);
                          }
                      }

                  }
             });
             // the request is ready, now build the dialog
             WebDialog requestsDialog = builder.build();
             // show the dialog
             requestsDialog.show();
          }
       });
       
   }
   
   @JavascriptInterface
   public void getUserLocalCurrency(final String callbackIndex)
   {
      Bundle params = new Bundle();
      // Limits the /me query to the currency field. The raw response text is forwarded whatever
      // the outcome, error bodies included.
      params.putString("fields", "currency");
      Session session = Session.getActiveSession();
      Request req = Request.newMeRequest(session, new Request.GraphUserCallback()
      {
         public void onCompleted(GraphUser user, Response response)
         {
        	 jsClient.dispatchToJS(response.getRawResponse(), callbackIndex);
         }
      });
      // Replaces the parameter bundle that newMeRequest created, so only the fields value is sent.
      req.setParameters(params);
      req.executeAsync();
   }
   
   @JavascriptInterface
   public void query(String query, final String callbackIndex)
   {
      Bundle params = new Bundle();
      
      // The query text goes in the "q" parameter of a GET to the /fql path.
      params.putString("q", query);
      
      Request queryRequest = new Request(Session.getActiveSession(), "/fql", params, HttpMethod.GET, new Request.Callback()
      {
         
         public void onCompleted(Response response)
         {
        	 jsClient.dispatchToJS(response.getRawResponse(), callbackIndex);
         }
         
      });
      
      // Runs as a one-request batch, and the raw response text is forwarded as it is.
      Request.executeBatchAsync(queryRequest);
   }
   
   @JavascriptInterface
   public void shareWithAll(String message, final String callbackIndex)
   {
      Bundle params = new Bundle();
      // The text is posted to the user's own feed with POST on me/feed.
      params.putString("message", message);
      
      Request feedRequest = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST);
      feedRequest.setCallback(new Request.Callback()
      {
         @Override
         public void onCompleted(Response response)
         {
            // A response with a graph object is forwarded whole; otherwise "[]" is sent.
            if (response.getGraphObject() != null) {
			         String responseObj = response.getGraphObject().getInnerJSONObject().toString();
			            jsClient.dispatchToJS(responseObj, callbackIndex);
				} else{
					//no response
						jsClient.dispatchToJS(new JSONArray().toString(), callbackIndex);
				}
         }
      });
      feedRequest.executeAsync();
   }
   
   @JavascriptInterface
   public void graphPathRequest(final String req, String jsonparams, final String callbackIndex)
   {
      // Sends a GET to any Graph path chosen by JavaScript, with string parameters built by
      // getParams.
      Bundle params = getParams(jsonparams);
      Request queryRequest = new Request(Session.getActiveSession(), req, params, HttpMethod.GET, new Request.Callback()
      {
         
         public void onCompleted(Response response)
         {
            // A null response dispatches nothing, so the JavaScript callback is not called.
            if (response != null) {
                if (response.getGraphObject() != null) {
                	String responseObj = response.getGraphObject().getInnerJSONObject().toString();
                	jsClient.dispatchToJS(responseObj, callbackIndex);
                } else{
                	//no response
                	jsClient.dispatchToJS(new JSONArray().toString(), callbackIndex);
                }
            }
         }
         
      });
      
      queryRequest.executeAsync();
   }
   
   @JavascriptInterface
   public void deleteObject(String objectId, final String callbackIndex)
   {
	   
	   // Sends a DELETE to "/" plus the given id with no parameters, and replies with the response
	   // object, or "[]" if there is none.
	   Request req = new Request(Session.getActiveSession(), "/" + objectId, null, HttpMethod.DELETE, new Request.Callback() {
		
			@Override
			public void onCompleted(Response response) {
				if (response.getGraphObject() != null) {
					String responseObj = response.getGraphObject().getInnerJSONObject().toString();
                	jsClient.dispatchToJS(responseObj, callbackIndex);
				} else{
					//no response
					jsClient.dispatchToJS(new JSONArray().toString(), callbackIndex);
				}
			}
		});
	   req.executeAsync();
   }
   
}
