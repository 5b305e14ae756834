/*
 * Wraps the Buddy backend and the Picit REST server behind one lazily created singleton. It covers
 * location check-in, user search, saving and loading the contact list as app metadata, uploading
 * picits, fetching the received and sent picit lists, and pushing ADM messages. Results are kept
 * in lists owned by the instance, and callers learn that an asynchronous call finished through one
 * listener per operation. Callers must obtain the object through getInstance, which runs Init
 * before returning. doCheckIn stores the coordinates that searchForUsers later sends, so a search
 * is centred on the last check-in.
 */
package com.syberio.picit;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyClientOptions;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.DateRange;
import com.buddy.sdk.models.MetadataItem;
import com.buddy.sdk.models.NotificationResult;
import com.buddy.sdk.models.PagedResult;
import com.buddy.sdk.models.User;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldara.widget.ContactItemInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BackendWrapper is a wrapper for the services offered by Buddy SDK and Picit WebServices
 * 
 */
public class BackendWrapper {

	// singleton class
	private static BackendWrapper mInstance;
	
	// events
	private OnUserContactsLoaded onUserContactsLoadedListener = null;
	/**
	 * Each operation reports to exactly one listener field, and its setter replaces any earlier
	 * listener. Apart from the contacts-loaded listener, a null listener means results are only
	 * stored in the lists and nobody is told.
	 */
	private OnUserContactsSaved onUserContactsSavedListener = null;
	private OnCheckInCompleted onUserCheckInListener = null;
	private OnUserSearchCompleted onUserSearchListener = null;
	private OnUserPicitInfoLoaded onUserPicitInfoLoadedListener = null;
	private OnPicitInfoClicked onPicitInfoClickedListener = null;
	private OnPicitSent onPicitSentListener = null;

	/**
	 * Last coordinates passed to doCheckIn; they stay 0.0 until a check-in is attempted.
	 * searchForUsers reads them both as the search centre and as each result's app position.
	 */
	private double mCurrLatitude = 0.0;
	private double mCurrLongitude = 0.0;
	/**
	 * Passed to setShowDistance on every search result built in searchForUsers.
	 */
	private boolean mAllowLocation = false;
	
	/**
	 * App id and key are handed to Buddy.init in Init.
	 */
	private final String APP_ID = "YOUR_BUDDY_APP_ID";
	private final String APP_KEY = "YOUR_BUDDY_APP_KEY";
	private final String API_SHARED_SECRET = "YOUR_BUDDY_SHARED_SECRET";

	// Amazon Device Messaging registration settings
	private final String ADM_CLIENT_ID = "YOUR_ADM_CLIENT_ID";
	/**
	 * Both ADM values are URL-encoded into the form body of the token request in getAuthToken.
	 */
	private final String ADM_CLIENT_SEC = "YOUR_ADM_CLIENT_SECRET";
		
	/**
	 * Converts the contact list to the XML stored in metadata by saveUserContacts, and back again
	 * in loadUserContacts.
	 */
	private UserContactsParser mUCParser;
	/**
	 * Declared with the widget interface, but every element added here is a UserContact;
	 * existsContact and findIdOfUserContact rely on this when they cast.
	 */
	private ArrayList<ContactItemInterface> mContacts;
	private ArrayList<UserContact> mUserSearchResults;
	/**
	 * Raw lists of PicitInfo; getUserPicitsInfo refills both from one server response, split by
	 * each item's sent flag.
	 */
	private ArrayList mRecvPicits;
	private ArrayList mSentPicits;
	
	/**
	 * The lists are created once here and only ever cleared and refilled, never replaced, so the
	 * references returned by the getters keep showing later reloads.
	 */
	private BackendWrapper() {
		mUCParser = new UserContactsParser();
		mContacts = new ArrayList<ContactItemInterface>();
		mUserSearchResults = new ArrayList<UserContact>();
		mRecvPicits = new ArrayList();
		mSentPicits = new ArrayList();
	}
	
	/**
	 * Builds client options and initialises the Buddy client with the app id and key using the
	 * application context; getInstance calls it once, right after construction.
	 */
	public void Init() {
		Context ctx = SybeRio.getContext();
		BuddyClientOptions opts = new BuddyClientOptions();
        opts.appVersion = GlobalState.getInstance().getVersion(ctx);
        opts.synchronousMode = false;
        // uses a shared secret
        opts.sharedSecret = API_SHARED_SECRET;
        Buddy.init(ctx, APP_ID, APP_KEY);
	}
	
	/**
	 * The first call constructs the object and runs Init; every later call returns that same
	 * object, so Init does not run again.
	 */
	public static BackendWrapper getInstance() {
        if(mInstance == null) {
            mInstance = new BackendWrapper();
            mInstance.Init();
        }
        return mInstance;
    }
	
	/**
	 * Returns the live list itself, so changes a caller makes are seen by existsContact,
	 * findIdOfUserContact and the next saveUserContacts.
	 */
	public ArrayList<ContactItemInterface> getUserContacts() {
		return mContacts;
	}
	
	public ArrayList<UserContact> getUserSearchResults() {
		return mUserSearchResults;
	}
	
	/**
	 * Elements are PicitInfo objects; the list is emptied and refilled on each successful
	 * getUserPicitsInfo.
	 */
	public ArrayList getUserRecvPicits() {
		return mRecvPicits;
	}
	
	public ArrayList getUserSentPicits() {
		return mSentPicits;
	}
	
	// events
	 public void setOnUserContactsLoadedListener (OnUserContactsLoaded listener) {
			// Setting a listener replaces the previous one; only the latest receives callbacks.
			this.onUserContactsLoadedListener = listener;
		}
	 
	 public void setOnUserContactsSavedListener (OnUserContactsSaved listener) {
			this.onUserContactsSavedListener = listener;
		}
	 
	 public void setOnUserCheckInListener (OnCheckInCompleted listener) {
		 this.onUserCheckInListener = listener;
	 }
	 
	 public void setOnUserSearchListener (OnUserSearchCompleted listener) {
		 this.onUserSearchListener = listener;
	 }
	 
	 public void setOnUserPicitsInfoLoadedListener (OnUserPicitInfoLoaded listener) {
		 this.onUserPicitInfoLoadedListener = listener;
	 }
	 
	 public void setOnPicitSentListener (OnPicitSent listener) {
		 this.onPicitSentListener = listener;
	 }
	 
	 public void setOnPicitInfoClickedListener (OnPicitInfoClicked listener) {
		 this.onPicitInfoClickedListener = listener;
	 }
	 
	 /**
	  * Reports whether the user has location turned on in system settings, using the location-mode
	  * setting on API 19 and newer and the allowed-providers string before that.
	  */
	 public boolean isLocationEnabled(Context context) {
		    int locationMode = 0;
		    String locationProviders;

		    if (Build.VERSION.SDK_INT >= 19) {
		        try {
		            locationMode = Settings.Secure.getInt(context.getContentResolver(), 
		            		Settings.Secure.LOCATION_MODE);

		        } catch (Settings.SettingNotFoundException e) {
		            e.printStackTrace();
		        }

		        // If the setting is missing, locationMode stays 0, the value of LOCATION_MODE_OFF,
		        // so the method returns false.
		        return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		    }else{
		        // On older releases the setting is a list of allowed providers; null or empty
		        // means location is off.
		        locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		        return !TextUtils.isEmpty(locationProviders);
		    }

		    
		}
	 
	 /**
	  * Only the GPS and network providers count. The network provider counts only when
	  * isNetworkOnline is also true. For example, GPS disabled plus an enabled network provider
	  * without a connection gives false.
	  */
	 public boolean isLocationSensingAvailable(Context ctx) {
		    boolean active = false;
		    LocationManager locManager =
		            (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		    
		    // getProviders(true) already limits the loop to enabled providers, and
		    // isProviderEnabled confirms each one again.
		    final List<String> providers = locManager.getProviders(true);
		    for (final String name : providers) {
		    	if ( name.equals(LocationManager.GPS_PROVIDER) )
		    		active |= locManager.isProviderEnabled(name);
		    	if ( name.equals(LocationManager.NETWORK_PROVIDER) ) {
		    		active |= this.isNetworkOnline(ctx) && locManager.isProviderEnabled(name);
		    	}
		    }
		
	        return active;
	    }
	 
	 /**
	  * Does nothing, and calls no listener, when no user is authenticated. The coordinates are
	  * stored before the post, so searchForUsers uses them even if the check-in fails.
	  */
	 public void doCheckIn(double latitude, double longitude) {
		 if ( GlobalState.getInstance().getAuthenticatedUser() != null ) {
			 try {
				 mCurrLatitude = latitude;
				 mCurrLongitude = longitude;
				 Map<String, Object> params = new HashMap<String,Object>();
				 // Formats with six decimals by default, so 47.6 and -122.3 become
				 // "47.600000,-122.300000".
				 params.put("location", String.format("%f,%f",latitude,longitude));
		         params.put("readPermissions", "App");
				 
				 // The post is asynchronous. The listener gets true with an empty message on
				 // success, or false with Buddy's error message on failure.
				 Buddy.post("/checkins", params, new BuddyCallback<JsonObject>(JsonObject.class)
		            {
		               	//buddy's callback method
		               	@Override
		               	public void completed(BuddyResult<JsonObject> result)
		               	{
		               		//check if request was successful
		               		if (result.getIsSuccess()) {
		               			if (onUserCheckInListener != null ) {
		               				onUserCheckInListener.onCheckInCompleted(true, "");
		               			}
		               		}
		               		else {
		               			if (onUserCheckInListener != null ) {
		               				onUserCheckInListener.onCheckInCompleted(false, result.getErrorMessage());
		               			}		               		
		               		}
		               	}
		            });
			 } catch (final Exception ex) {
				 // Exceptions thrown while building or starting the request are reported like a
				 // failed result, with the exception message.
				 if (onUserCheckInListener != null ) {
     				onUserCheckInListener.onCheckInCompleted(false, ex.getMessage());
     			}
			 }
		 }
	 }
	 
	 /**
	  * Counts only received picits whose watched value is exactly 0; any other value counts as
	  * watched.
	  */
	 public int getNumUnwatchedPicits() {
		 int unwatched = 0;
		 
		for( int pos=0; pos<mRecvPicits.size(); pos++ ) {
			PicitInfo pInfo = (PicitInfo)mRecvPicits.get(pos);
			if ( pInfo.getWatched() == 0 ) {
				unwatched = unwatched + 1;
			}
		}
		
		return unwatched;
	}
	 
	 /**
	  * Marks only the first sent picit with a matching id; an unknown id leaves the list
	  * unchanged. The same object is written back into its slot.
	  */
	 public void setSentPicitWatched(String picitId) {
		for( int pos=0; pos<mSentPicits.size(); pos++ ) {
			PicitInfo pInfo = (PicitInfo)mSentPicits.get(pos);
			if ( pInfo.getId().equals(picitId) ) {
				pInfo.setWatched(1);
				mSentPicits.set(pos, pInfo);
				break;
			}
		}
	}
	 
	 /**
	  * Same rule as for sent picits: the first match is marked watched and an unknown id changes
	  * nothing.
	  */
	 public void setRecvPicitWatched(String picitId) {
		 for( int pos=0; pos<mRecvPicits.size(); pos++ ) {
				PicitInfo pInfo = (PicitInfo)mRecvPicits.get(pos);
				if ( pInfo.getId().equals(picitId) ) {
					pInfo.setWatched(1);
					mRecvPicits.set(pos, pInfo);
					break;
				}
			}
	 }
	 
	 /**
	  * Uploads a picit, then notifies the recipient, unless it is the sender, through a chain of
	  * asynchronous calls. First the upload, then an ADM push looked up from metadata, then two
	  * Buddy notifications. The sent listener fires once, at the end of the chain.
	  */
	 public void transferPicit(final Context context,
					 	 		 final String recipientUserId,
					 	 		 final String recipientUserName,
					 	 		 final int timeToWatch,
					 	 		 final byte[] picitData) {
		 // The id is the SHA-1 of the current date text plus the recipient id. It becomes the
		 // upload's file name and is embedded in the MPNS toast. Date.toString has one-second
		 // resolution, so ids differ per recipient per second.
		 final String picitId;
		 
		 RequestParams sendPicitParams = new RequestParams();
		 
		 try {
			 picitId = SHA1.SHA1(new Date().toString() + recipientUserId); 
		 } catch (Exception ex) {
			 // If hashing fails, the listener gets false with an empty message and nothing is
			 // uploaded.
			 if (onPicitSentListener != null ) {
  				onPicitSentListener.onPicitSent(false, "");
  			}
			 return;
		 }
		 
		 sendPicitParams.put("version", GlobalState.getInstance().getVersion(context));
		 sendPicitParams.put("dest_userID", recipientUserId);
		 // Precondition: a user must be authenticated, because its id and name are read here
		 // without a null check.
		 sendPicitParams.put("send_userID",GlobalState.getInstance().getAuthenticatedUser().id);
		 sendPicitParams.put("senderName", GlobalState.getInstance().getAuthenticatedUser().userName);
		 sendPicitParams.put("recipientName", recipientUserName);
		 sendPicitParams.put("timeToWatch", Integer.toString(timeToWatch));
		
		 // The image bytes are sent as the multipart part "snappedPic", with picitId as its file
		 // name and a generic binary content type.
		 InputStream is = new ByteArrayInputStream(picitData);
		 sendPicitParams.put("snappedPic", is, picitId, "application/octet-stream");

		 PicitRestClient.post(PicitRestClient.STORE_URL, sendPicitParams, new AsyncHttpResponseHandler() {
			  @Override
		      public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				  // Sending to oneself skips every notification and reports success straight away.
				  if ( !recipientUserId.equals(GlobalState.getInstance().getAuthenticatedUser().id) ) {
					  // if the recipient is not the sender, notify the recipient's ADM device
					  Buddy.get("/metadata/app/" + recipientUserId + "_ADM_REGID", null, new BuddyCallback<MetadataItem>(MetadataItem.class) {
							@Override
				               	public void completed(BuddyResult<MetadataItem> result) {
								   if ( result.getIsSuccess() ) {
		               			// find the ADM registration id
		               			MetadataItem itm = result.getResult();
		               			if ( itm != null ) {
			               			final String ADMRegId = itm.value.toString();
			               			// sendMessageToADMDevice moves the blocking ADM calls onto a
			               			// background task, so this callback returns at once.
			               			BackendWrapper.getInstance().sendMessageToADMDevice(context, recipientUserId, ADMRegId, context.getResources().getString(R.string.got_picit_from) + " " + GlobalState.getInstance().getAuthenticatedUser().userName);
			               			
		               			}
								 }
					  		}
					  });		  
					  
					  // Send the MPNS notification
					  List<String> recipients = new ArrayList<String>();
					  recipients.add(recipientUserId);
					  Map<String,Object> notification = new HashMap<String,Object>();
					  
					  Map<String,String> osCustomData = new HashMap<String,String>();
					  // The sender name is HTML-encoded so it cannot break the toast XML. The
					  // parameter carries the picit id and time to watch, joined by an escaped
					  // ampersand.
					  String toast = "<wp:Notification xmlns:wp=\"WPNotification\"> <wp:Toast> <wp:Text1>Picit</wp:Text1> <wp:Text2>You got a picit from " + TextUtils.htmlEncode(GlobalState.getInstance().getAuthenticatedUser().userName) + "</wp:Text2> <wp:Param>/MainDummy.xaml?p=" + picitId + "&amp;ttw=" + Integer.toString(timeToWatch) + "</wp:Param> </wp:Toast> </wp:Notification>";
					  // JSONObject.quote escapes and quotes the message text, so names containing
					  // quotes still give a well-formed string value.
					  String androidNotif = "{data: {message:" + JSONObject.quote(context.getResources().getString(R.string.got_picit_from) + " " + GlobalState.getInstance().getAuthenticatedUser().userName) + "}}";
					  osCustomData.put("MPNS", toast);
					  osCustomData.put("Android", androidNotif);
					  
					  notification.put("recipients", recipients);
					  notification.put("osCustomData", osCustomData);
					  
					  // The first post sends the toast and the Android payload. Its callback sends
					  // a second post with only the tile message. Neither result is checked: once
					  // the upload has succeeded, the listener gets true after the second post
					  // completes.
					  Buddy.post("/notifications",notification,new BuddyCallback<NotificationResult>(NotificationResult.class)
							{
								//buddy's callback method
								@Override
						      	public void completed(BuddyResult<NotificationResult> result)
								{
									String tileMessage = "<wp:Notification xmlns:wp=\"WPNotification\"><wp:Tile><wp:BackgroundImage>/tileImage.png</wp:BackgroundImage><wp:Count>0</wp:Count><wp:Title>You got a new Picit!</wp:Title></wp:Tile> </wp:Notification>";
									// These locals shadow the outer maps; only the recipients list
									// is shared between the two posts.
									Map<String,String> osCustomData = new HashMap<String,String>();
									osCustomData.put("MPNS", tileMessage);
									Map<String,Object> notification = new HashMap<String,Object>();
									notification.put("recipients", recipients);
									notification.put("osCustomData", osCustomData);
									Buddy.post("/notifications",notification,new BuddyCallback<NotificationResult>(NotificationResult.class)
									{
										//buddy's callback method
										@Override
								      	public void completed(BuddyResult<NotificationResult> result)
										{
											if (onPicitSentListener != null ) {
								  				onPicitSentListener.onPicitSent(true, "");
								  			}
										}	        
									});
								}
							});
				  } else {
					  if (onPicitSentListener != null ) {
			  				onPicitSentListener.onPicitSent(true, "");
			  			}
				  }
		      }
		      // An upload failure reports false with the throwable's message, and no notification
		      // is attempted.
		      @Override
		      public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		    	  if (onPicitSentListener != null ) {
		  				onPicitSentListener.onPicitSent(false, e.getMessage());
		  			}
		      }
		    });
	 }
	 
	 /**
	  * Does nothing when no user is authenticated. Otherwise it posts the user id to the info
	  * endpoint and rebuilds both picit lists from the "picits" array of the JSON reply.
	  */
	 public void getUserPicitsInfo(Context context) {
		 if ( GlobalState.getInstance().getAuthenticatedUser() != null ) {
			 RequestParams params = new RequestParams();

			 params.put("userID", GlobalState.getInstance().getAuthenticatedUser().id);

			 PicitRestClient.post(PicitRestClient.INFO_URL, params, new JsonHttpResponseHandler() {
		      	@Override
		      	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		      		
		      		try {
		      			// split the picits into received and sent lists
		      			JSONArray arr = (JSONArray)response.get("picits");
		      		
		      			if ( arr != null ) {
			      			// The lists are cleared only once the array has been found. A
			      			// JSONException in a later item leaves them partly filled, and the
			      			// listener is then told false.
			      			mRecvPicits.clear();
			      			mSentPicits.clear();
			      			
			      			for ( int pos = 0; pos < arr.length(); pos++ ) {
			      				JSONObject picit = (JSONObject)arr.get(pos);
			      				// Each item captures the click listener set at load time; setting
			      				// a new one later does not reach items already loaded.
			      				PicitInfo pInfo = new PicitInfo(context, onPicitInfoClickedListener);
										
								pInfo.setId(picit.getString("id"));
								pInfo.setName(picit.getString("senderName"));
								pInfo.setRecvName(picit.getString("recipientName"));
								pInfo.setSenderId(picit.getString("senderID"));
								pInfo.setRecvUserId(picit.getString("destUserID"));
								pInfo.setWatched(picit.getInt("watched"));
								pInfo.setTimeToWatch(picit.getInt("timetowatch"));
								pInfo.setDatetime(picit.getString("datetime"));
								pInfo.setSent(picit.getInt("sent"));
								// getString throws if "opened" is missing, so the key must be
								// present. An empty value leaves the opened date unset.
								if ( picit.getString("opened") != null && !picit.getString("opened").equals("") ) {
									pInfo.setOpenedDatetime(picit.getString("opened"));
								}
								
								// A sent value of 0 puts the item in the received list; any other
								// value puts it in the sent list.
								if ( picit.getInt("sent") == 0 )
									mRecvPicits.add(pInfo);
								else
									mSentPicits.add(pInfo);
			      			}
		      			}
		      			if ( onUserPicitInfoLoadedListener != null ) {
		      				onUserPicitInfoLoadedListener.onUserPicitInfoLoaded(true, "");
		      			}
		      		} catch( JSONException ex ) {
		      			if ( onUserPicitInfoLoadedListener != null ) {
		      				onUserPicitInfoLoadedListener.onUserPicitInfoLoaded(false, ex.getMessage());
		      			}
		      		}
		      		
		      	}
		      	
		      	@Override
		      	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		      		if ( onUserPicitInfoLoadedListener != null ) {
  	      				onUserPicitInfoLoadedListener.onUserPicitInfoLoaded(false, throwable.getMessage());
  	      			}
		      	}

		      	@Override
		      	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		      		// A non-JSON error body is routed to the JSON overload with a null body, so
		      		// the listener gets the throwable's message either way.
		      		onFailure(statusCode, headers, throwable, (JSONObject) null);
		      	}
		      });
		 }
	 }
	 
	 /**
	  * Linear search by display name that returns the id of the first match, or "" when no contact
	  * has that name.
	  */
	 public String findIdOfUserContact(String contactName) {
		 for( int pos = 0; pos < mContacts.size(); pos++ ) {
			UserContact contact = (UserContact)mContacts.get(pos);
			if ( contact.getName().equals(contactName) )
				return contact.getId();
		 }
		
		 return "";
	 }
	 
	 /**
	  * Checks two connection types in turn and returns true as soon as either is connected. Any
	  * exception, including a missing ConnectivityManager, gives false.
	  */
	 public boolean isNetworkOnline(Context ctx) {
		    boolean status = false;
		    try {
		        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo netInfo = cm.getNetworkInfo(0);
		        if (netInfo != null && netInfo.getState()== NetworkInfo.State.CONNECTED) {
		            status = true;
		        } else {
		            netInfo = cm.getNetworkInfo(1);
		            if(netInfo!=null && netInfo.getState() == NetworkInfo.State.CONNECTED)
		                status= true;
		        }
		    } catch (Exception e) {
		        e.printStackTrace(); 
		            return false;
		        }
		    return status;

		   }
	 
	// This formats the initial parameters that the application will send to
	// ADM to
	// receive the authentication token.
		public String getAuthToken()  throws Exception{
			// Blocking client-credentials token request, so it must run off the main thread.
			// Network, HTTP or JSON errors, including a reply without "access_token", reach the
			// caller as exceptions.
			String amznaccesstoken;
			// Encode the body of your request, including your clientID and
			// clientSecret values.
			String body = "grant_type=" + URLEncoder.encode("client_credentials","UTF-8")
					+ "&scope=" + URLEncoder.encode("messaging:push", "UTF-8") + 
					"&client_id=" + URLEncoder.encode(ADM_CLIENT_ID, "UTF-8") +
					"&client_secret=" + URLEncoder.encode(ADM_CLIENT_SEC, "UTF-8");

			// Create a URL representing the authorization server.
			URL authUrl = new URL("https://api.amazon.com/auth/O2/token");

			// Open a connection to the authorization server
			HttpsURLConnection con = (HttpsURLConnection) authUrl.openConnection();

			// Set connection Properties
			con.setDoOutput(true);
			// POST with a form-encoded body; the body is written before connect is called.
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.setRequestProperty("Charset", "UTF-8");

			// Get the output stream for the connection
			OutputStream os = con.getOutputStream();

			// Write the encoded body to the output stream.
			os.write(body.getBytes("UTF-8"));
			// Flush the output stream
			os.flush();
			// Connect to the web service
			con.connect();

			// Create an input stream to receive the response.
			String responseContent = parseResponse(con.getInputStream());
			
			// Convert String returned to JSONObject
			JSONObject parsedObject = new JSONObject(responseContent);
			// Parse values from JSONObject to get the authorization token
			amznaccesstoken = parsedObject.getString("access_token");

			// The token is fetched fresh for every message and is never cached here.
			return amznaccesstoken;

		}

		// Sends a message to an ADM device in the background.
		public void sendMessageToADMDevice(final Context ctx, final String userId, final String registrationId,
										   final String message) {

				// The arguments travel to doInBackground through execute's varargs in this fixed
				// order: context, user id, registration id, message. doInBackground casts them
				// back by position.
				final Object[] payLoad = {ctx, userId, registrationId, message};
				AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
								
					@Override
					protected Void doInBackground(Object... params) {
						Context ctx = (Context)params[0];
						String userId = (String)params[1];
						String regId = (String)params[2];
						String msg = (String)params[3];
						
						// Start the task by refreshing the access token
						try	{
							// Any exception from the token request or the send is caught and
							// dropped. Nothing is reported to a listener, and onPostExecute does
							// nothing.
							String authToken = getAuthToken();

							// Only continue if the access token was obtained
							if (authToken != "") {
								// Call the sendMessageToADM method with the authentication token.
								sendMessageToADM(ctx, userId, regId, authToken, msg);
							}
						} catch(Exception e) {
						}
						
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
					}
				};
				
				task.execute(payLoad);
		}

		// Note that this method can throw an exception if there is an error communicating
		// with the ADM API server.
		private void sendMessageToADM(Context ctx, final String userId, final String registrationId, final String accessToken, final String message) throws Exception {

			// Format the message so that ADM can read it.
			// The following method formats the message into a JSON object tagged with the word data
			// (as in data: {"key":"value"} in order for ADM to accept the message).
			JSONObject payload = new JSONObject();
			// ADM expects the message wrapped in a "data" object.
			JSONObject data = new JSONObject();
			// put the message in the data object
			data.put("message", message);
			
			payload.put("data", data);
			// Messages sharing this consolidation key may be collapsed by ADM. expiresAfter is in
			// seconds, so 86400 keeps an undelivered message for 24 hours.
			payload.put("consolidationKey", "ADM_Enqueue_Sample");
			payload.put("expiresAfter",	86400);
			
			final String payloadString = payload.toString();

			// Use the send url to access the following 
			final String admUrlTemplate = "https://api.amazon.com/messaging/registrations/%1$s/messages";

			// Create a URL for the ADM server using the registrationId of the device.
			final URL admUrl = new URL(String.format(admUrlTemplate, registrationId));

			// Create and configure an HttpURLConnection object.
			HttpsURLConnection conn = (HttpsURLConnection) admUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("content-type", "application/json");
			conn.setRequestProperty("accept", "application/json");
			// Version headers name the ADM message and result formats that the request body and
			// expected reply use.
			conn.setRequestProperty("X-Amzn-Type-Version", "com.amazon.device.messaging.ADMMessage@1.0");
			conn.setRequestProperty("X-Amzn-Accept-Type", "com.amazon.device.messaging.ADMSendResult@1.0");

			// Add the OAuth 2.0 authorization token to the header.
			conn.setRequestProperty( "Authorization", "Bearer " + accessToken);

			// Add the payload to the conn
			OutputStream os = conn.getOutputStream();
			os.write(payloadString.getBytes(), 0, payloadString.getBytes().length);
			os.flush();

			// Initiate the Connection request to the ADM server.
			conn.connect();

			// Any status other than 200 reads the error stream and throws a RuntimeException that
			// carries the code and body; the caller swallows it.
			int responseCode = conn.getResponseCode();

			// Test the response code to see if the request was successful.
			if ( responseCode != 200 ){
				// Read the error stream to find out why the request failed
				String errorContent = parseResponse(conn.getErrorStream());
				throw new RuntimeException(String.format(
								"ERROR: The enqueue request failed with a %d response code, with the following message: %s",
								responseCode, errorContent));

			}

			// If the response code is 200, then the server accepted the request.
			String responseContent = parseResponse(conn.getInputStream());
			JSONObject parsedObject = new JSONObject(responseContent);
			// Look for the canonical registration id and if there is a
			// different canonical id store it so it is used from now on to
			// communicate with ADM.
			String canonicalRegistrationId = parsedObject.getString("registrationID");
			if ( !canonicalRegistrationId.equals(registrationId) ) {
				try {
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("value", canonicalRegistrationId);
					Buddy.put("/metadata/app/" + userId + "_ADM_REGID", params, new BuddyCallback<JsonObject>(JsonObject.class) {
						
						@Override
						public void completed(
								BuddyResult<JsonObject> objectBuddyResult) {			
						}			
					});
				} catch ( Exception ex ) {
					
				}
			}
		}

		/**
		 * Reads the whole stream as UTF-8 and joins the lines without separators, so
		 * "{\n\"a\":1\n}" becomes "{\"a\":1}", which is harmless for JSON. The stream is not
		 * closed here.
		 */
		private String parseResponse(InputStream in) throws Exception {
			// Create an InputStreamReader using the InputStream passed in as an argument
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			// Create a BufferedReader from the InputStreamReader
			BufferedReader buff = new BufferedReader(reader);
			// Create a StringBuilder object to build the string
			StringBuilder sb = new StringBuilder();
			String line = buff.readLine();
			while (line != null) {
				// Read each line of text from the BufferedReader
				// and append it to the StringBuilder.
				sb.append(line);
				line = buff.readLine();
			}
			// return the String to the calling method.
			return sb.toString();
		}
		
	 
	 /**
	  * The coordinates are copied when the call is made, so a check-in during the request does not
	  * change the app position set on the results. Does nothing when no user is authenticated.
	  */
	 public void searchForUsers(Activity ctx, String gender, int maxResults, int distance, int recentActiveSinceMins) {
		 final double latitude = mCurrLatitude;
		 final double longitude = mCurrLongitude;
		 
		 // An empty gender is sent as "Unknown".
		 if ( gender.equals("") ) gender = "Unknown";
		 if ( GlobalState.getInstance().getAuthenticatedUser() != null ) {
			 try {
				 Map<String,Object> params = new HashMap<String,Object>();
			     // The paging token asks for maxResults items starting at 0; for example, 20 gives
			     // "20;0". Results are sorted by lastModified, newest first.
			     params.put("pagingToken", Integer.toString(maxResults) + ";0");
			     params.put("gender", gender);
			     params.put("sortingOrder", "-lastModified");
			     // Only a positive value adds a time filter. For example, 30 limits results to
			     // users modified between thirty minutes ago and now.
			     if ( recentActiveSinceMins > 0 ) {
		        	 Calendar startDate = Calendar.getInstance();
		        	 startDate.add(Calendar.MINUTE, -recentActiveSinceMins);
		        	 Calendar endDate = Calendar.getInstance();
		        	 DateRange dateRange = new DateRange(startDate.getTime(), endDate.getTime());
		        	 params.put("lastModified", dateRange); 
		         }
		         // Any non-zero distance, including a negative one, adds a location filter built
		         // as "lat,lon,distance".
		         if ( distance != 0 ) {
		        	 // Locales with a decimal comma would format 47.5 as "47,500000"; the replace
		        	 // turns it into "47.500000" so the comma-separated filter keeps three fields.
		        	 String lat = String.format("%f",latitude).replace(',', '.');
		        	 String lon = String.format("%f",longitude).replace(',', '.');
		        	 
		        	 params.put("locationRange", String.format("%s,%s,%d",lat,lon,distance));
		         }
				 
				 Buddy.get("/users", params, new BuddyCallback<PagedResult>(PagedResult.class)
		            {
		               	//buddy's callback method
		               	@Override
		               	public void completed(BuddyResult<PagedResult> result)
		               	{
		               		// clear previous results
		               		mUserSearchResults.clear();
		               		//check if request was successful
		               		if (result.getIsSuccess()) {
		               			PagedResult searchResults = result.getResult();
		               			
		               			// create the users list
		               			final List<User> users = searchResults.convertPageResults(User.class);
		               			
		               			// create a new list of UserContact from the user result
		               			for( int pos=0; pos<users.size(); pos++ ) {
		               				final User user = users.get(pos);
									   UserContact currUser = new UserContact(user.userName, user.id);
									   // The search centre and the user's reported location are
									   // both stored on the contact.
									   currUser.setAppPosition(latitude, longitude);
									   currUser.setLocation(user.location);
									   currUser.setShowDistance(mAllowLocation);
									   
									   if ( user.profilePictureUrl != null ) {
										 currUser.setPhotoURL(Uri.parse(user.profilePictureUrl));
									   }
									   // Gender is read from the raw JSON and set only when the
									   // key is present.
									   if ( user.getJsonObject().has("gender") ) {
										   currUser.setGender(user.getJsonObject().get("gender").getAsString());
									   }
									   currUser.setLastLogin(user.lastLogin);
									   
									   mUserSearchResults.add(currUser);
								   }
		               			
		               			if (onUserSearchListener != null ) {
		               				onUserSearchListener.onUserSearchCompleted(true, "");
		               			}
		               		}
		               		else {
		               			if (onUserSearchListener != null ) {
		               				onUserSearchListener.onUserSearchCompleted(false, result.getErrorMessage());
		               			}		               		
		               		}
		               	}
		            });
			 } catch (final Exception ex) {
				 // Exceptions thrown while building or starting the request are reported as a
				 // failed search.
				 if (onUserSearchListener != null ) {
     				onUserSearchListener.onUserSearchCompleted(false, ex.getMessage());
     			}
			 }
		 }
	 }
	 
	 /**
	  * Matches by user id, casting each entry to UserContact.
	  */
	 public boolean existsContact(String userId) {
		 for ( ContactItemInterface contact : mContacts ) {
			 if ( ((UserContact)contact).getId().equals(userId) )
				 return true;
		 }
		 return false;
	 }
	 
	 /**
	  * Appends the contact, then persists the whole list with reason "add". If saving fails, the
	  * last element is removed again, which assumes nothing else was appended in between.
	  */
	 public void saveContact(Context ctx, String userName, String userId) {
		 UserContact contact = new UserContact(userName, userId);
		 mContacts.add(contact);
		 saveUserContacts(ctx, "add");
	 }
	 
	 /**
	  * Adds to the in-memory list only; nothing is saved until saveUserContacts runs.
	  */
	 public void addContact(String userName, String userId) {
		 UserContact contact = new UserContact(userName, userId);
		 mContacts.add(contact);
	 }
	 
	 /**
	  * Does nothing, and calls no listener, when no user is authenticated. Otherwise it stores the
	  * entire list as XML under "<userId>_CONTACTS_LIST", overwriting the previous value.
	  */
	 public void saveUserContacts(final Context ctx, final String reason) {
		 try {
			 if ( GlobalState.getInstance().getAuthenticatedUser() != null ) {
				    String xml = mUCParser.getXmlFromContactsList(mContacts);
		            Map<String, Object> params = new HashMap<String, Object>();
		            // The XML is HTML-encoded before storing; loadUserContacts reverses this with
		            // Html.fromHtml before parsing.
		            params.put("value", TextUtils.htmlEncode(xml));
		            Buddy.put("/metadata/app/" + GlobalState.getInstance().getAuthenticatedUser().id + "_CONTACTS_LIST", params, new BuddyCallback<JsonObject>(JsonObject.class) {
		                @Override
		                public void completed(BuddyResult<JsonObject> result) {
		                	// call has completed
		                	if ( result.getIsSuccess() ) {
		                		if ( onUserContactsSavedListener != null ) {
		                			onUserContactsSavedListener.onUserContactsSaved(true, "");
		                		}
		                	}
		                	else { // call failed
		                		// if it is an add that fails remove the item from the list
		                		if ( reason.equals("add") ) {
		                			// Rolls back the contact that saveContact appended. Other
		                			// reasons leave the list untouched after a failure.
		                			mContacts.remove(mContacts.size()-1);
		                		}
		                		if ( onUserContactsSavedListener != null ) {
		                			onUserContactsSavedListener.onUserContactsSaved(false, result.getErrorMessage());
		                		}
		                	}
		                }
					});
			 }
		 } catch (final Exception ex) {
			   // if it is an add that fails remove the item from the list
  			if ( reason.equals("add") ) {
  				// Same rollback when building or starting the request throws.
  				mContacts.remove(mContacts.size()-1);
  			}
  			if ( onUserContactsSavedListener != null ) {
  				onUserContactsSavedListener.onUserContactsSaved(false, ex.getMessage());
  			}
		 }

	 }
	 
	 public void loadUserContacts(String userId) {
		 // Only the authenticated user's own list is loaded; any other id is ignored with no
		 // callback. A user must be authenticated, because its id is read without a null check.
		 if ( userId.equals(GlobalState.getInstance().getAuthenticatedUser().id) ) {
			 // The list is emptied before the request, so it stays empty until the reply is
			 // parsed.
			 mContacts.clear();
			 Buddy.get("/metadata/app/" + userId + "_CONTACTS_LIST", null, new BuddyCallback<MetadataItem>(
			          MetadataItem.class) {
					@Override
		               	public void completed(BuddyResult<MetadataItem> result) {
						   if ( result.getIsSuccess() ) {
							   // the contact list stored in app metadata
							   MetadataItem itm = result.getResult();
		               			// Undoes the HTML encoding applied in saveUserContacts, then hands
		               			// the bytes to the XML parser.
		               			String userContacts = Html.fromHtml(itm.value.toString()).toString();
		               			// Precondition: on every successful-fetch path below,
		               			// onUserContactsLoadedListener is called without a null check, so
		               			// it must be set before loading.
		               			if ( !userContacts.equals("") ) {
				 	                InputStream is = new ByteArrayInputStream(userContacts.getBytes());
				 	                // parse the xml string and load the user contact list
				 	                
				 	                try {
					 	                // addAll runs only after parse returns, so a parse error
					 	                // adds nothing and the list stays empty.
					 	                mContacts.addAll(mUCParser.parse(is));
				 	                }
					 	            catch( Exception ex) {
					 	            	onUserContactsLoadedListener.onUserContactsLoaded(false, "Failed to load contacts. " + ex.getMessage());
					 	            	 return;
					 	            }
					 				onUserContactsLoadedListener.onUserContactsLoaded(true, "");
		               			}
		               			else {
		               				onUserContactsLoadedListener.onUserContactsLoaded(true, "");
		               			}
		               		}
		               		else {
		               			// A failed fetch, such as when no list has been stored yet, is
		               			// reported as success with an empty list.
		               			if ( onUserContactsLoadedListener != null ) {
		               				onUserContactsLoadedListener.onUserContactsLoaded(true, "");
		               			}	               		
		               		}
		               	}
		          });
		}
	 }
}
