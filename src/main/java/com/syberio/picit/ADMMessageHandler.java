/*
 * Receives push events from the Amazon Device Messaging library. When the device gets or loses a
 * registration id, the handler stores or deletes that id in the Buddy backend under an app
 * metadata key built from the signed-in user's id. When a message arrives, it shows the message
 * text as a notification that opens StartupActivity. The signed-in user is read from the
 * GlobalState singleton, so registration changes reach the backend only after a user is set there.
 * The nested receiver routes incoming broadcasts to this handler class.
 */
package com.syberio.picit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;

import java.util.HashMap;
import java.util.Map;

public class ADMMessageHandler extends ADMMessageHandlerBase
{
    @Override
    protected void onRegistered(String newRegistrationId)
    {
		// Without a signed-in user there is no id to build the key from, so the new registration
		// id is not sent at all.
		if(GlobalState.getInstance().getAuthenticatedUser() != null)
		{
			try
			{
				// The key is the user id followed by "_ADM_REGID", so a user with id "u42" writes
				// to "/metadata/app/u42_ADM_REGID". The request body holds the registration id
				// under "value".
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("value", newRegistrationId);
	
				Buddy.post("/metadata/app/" + GlobalState.getInstance().getAuthenticatedUser().id + "_ADM_REGID", params, new BuddyCallback<Boolean>(Boolean.class) {
					// The result is not examined, and any exception thrown while making the call
					// is caught and dropped, so this method returns the same way whether or not
					// the store succeeded.
					@Override
					public void completed(BuddyResult<Boolean> objectBuddyResult) {
					}
				});
			}
			catch(Exception x)
			{
			}
		}    	
    }

    @Override
    protected void onUnregistered(String registrationId)
    {
		if(GlobalState.getInstance().getAuthenticatedUser() != null)
		{
			try
			{
				// Deletes the same per-user key that onRegistered writes, with no request
				// parameters. Like the store, it is skipped when no user is signed in, and its
				// outcome is not checked.
				Buddy.delete("/metadata/app/" + GlobalState.getInstance().getAuthenticatedUser().id + "_ADM_REGID", null, new BuddyCallback<Boolean>(Boolean.class) {
					@Override
					public void completed(BuddyResult<Boolean> objectBuddyResult) {
					}
				});
			}
			catch(Exception x)
			{
			}
		}    	
    }

    @Override
    protected void onRegistrationError(String errorId)
    {
        // Only logs the error id; no retry or state change happens here.
        Log.d("Error", "ADM reg failed" + errorId);
    }

    @Override
    protected void onMessage(Intent intent)
    {
        // The text shown is the "message" extra of the delivered intent, passed on as is to the
        // notification.
        Bundle extras = intent.getExtras();
        String msg = extras.getString("message");
        sendNotification(msg);

    }

    private NotificationManager mNotificationManager;

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification starts StartupActivity, with request code 0 and no flags;
        // setAutoCancel below removes the notification once it is tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), StartupActivity.class), 0);

        // The big-text style lets long messages expand past the single line of content text. The
        // launcher icon serves as both the small and the large icon.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_launcher)
	        			.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
	        			R.drawable.ic_launcher))
                        .setAutoCancel(true)
                        .setContentTitle("New picit")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // Using the fixed id 1 means each new message replaces the notification currently shown
        // under that id rather than adding another.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * The no-argument constructor passes the fully qualified class name as the service name, which
     * is the form the platform needs to create the handler itself.
     */
    public ADMMessageHandler()
    {
        super(ADMMessageHandler.class.getName());
    }

    /**
     * Lets a caller choose the name passed to the base class.
     */
    public ADMMessageHandler(final String className)
    {
        super(className);
    }

    /**
     * The broadcast receiver that hands ADM messages to {@link ADMMessageHandler}.
     *
     */
    public static class AdmBroadcastReceiver extends ADMMessageReceiver
    {
        public AdmBroadcastReceiver()
        {
            // Binds the receiver to this handler class so that incoming messages are handed to it.
            super(ADMMessageHandler.class);
        }
    }
}
