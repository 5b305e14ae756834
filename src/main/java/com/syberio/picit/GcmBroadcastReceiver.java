/*
 * Turns each incoming push broadcast into a notification. onReceive saves the context and, when
 * the intent carries a non-empty "message" extra, sendNotification posts it under a fixed id with
 * a tap action that opens StartupActivity. The context is kept in a field because sendNotification
 * reads it from there rather than taking it as a parameter.
 */
package com.syberio.picit;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    private NotificationManager mNotificationManager = null;
    private Context ctx = null;

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// Stored before any checks so that sendNotification, which does nothing while this is
    	// null, can reach it.
    	ctx = context;
    	
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("message")) {
                    String message = extras.getString("message");
                    // A null intent, missing extras, a missing key or empty text all skip the
                    // notification, but each case still reaches the result code below.
                    if (message != null && !message.isEmpty()) {

                        sendNotification(message);
                    }

                }
            }
        }

        // Notify the GCM SDK that the notification has been processed.
        this.setResultCode(Activity.RESULT_OK);
    }
    // Put the message into a notification and post it.
    private void sendNotification(String msg) {

    	if(ctx != null) {

	        mNotificationManager = (NotificationManager)
	                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
						new Intent(ctx, StartupActivity.class), 0);
			
			// Uses a separate small status icon and the launcher icon as the large one; the
			// big-text style lets long messages expand.
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(ctx)
							.setSmallIcon(R.drawable.ic_stat_icon)
							.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
							R.drawable.ic_launcher))
							.setAutoCancel(true)
							.setContentTitle("New picit")
							.setStyle(new NotificationCompat.BigTextStyle()
							    .bigText(msg))
							    .setContentText(msg);
			
			mBuilder.setContentIntent(contentIntent);
			// With the fixed id 1, a new message replaces the notification currently shown under
			// that id rather than adding another.
			mNotificationManager.notify(1, mBuilder.build());
    	}
    }
}
