/*
 * Tests push handling on two channels. GCM intents go straight to the app's receiver. ADM intents
 * reach a receiver that starts the app's handler service, which the test then runs by hand. An
 * empty GCM message posts nothing, while a non-empty one becomes notification 1. An ADM
 * registration id is saved in Buddy metadata under <userId>_ADM_REGID and removed on
 * unregistration.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.buddy.sdk.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushMessageTest extends PicitTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Broadcasts an ADM intent and runs the handler service that the app's receiver starts. */
    private static void admBroadcast(String action, String extra, String value) {
        app().sendBroadcast(new Intent(action).putExtra(extra, value));
        // Runs the broadcast delivery queued on the main looper, so the receiver has started the
        // service before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ADMMessageHandler.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the handler is created and
        // given the intent here.
        Robolectric.buildIntentService(ADMMessageHandler.class, started).create().startCommand(0, 1);
    }

    @Test
    public void gcmMessagePostsANotificationAndAnEmptyOneNone() {
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications()).size());

        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "You got a picit from ann"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("You got a picit from ann", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void admRegistrationIsStoredUnregistrationDeletedAndMessageNotified() {
        User user = signUp("kindle", "Unknown");
        admBroadcast("com.amazon.device.messaging.intent.REGISTRATION", "registration_id", "adm-42");
        await(() -> metadata(user.id + "_ADM_REGID").getIsSuccess());
        assertEquals("adm-42", metadata(user.id + "_ADM_REGID").getResult().value);

        admBroadcast("com.amazon.device.messaging.intent.REGISTRATION", "unregistered", "adm-42");
        // Deleting the key makes the metadata GET fail, so the wait is for getIsSuccess to turn
        // false.
        await(() -> !metadata(user.id + "_ADM_REGID").getIsSuccess());

        admBroadcast("com.amazon.device.messaging.intent.RECEIVE", "message", "New picit for you");
        await(() -> shadowOf(notifications()).size() == 1);
        assertEquals("New picit for you", shadowOf(shadowOf(notifications()).getNotification(1)).getContentText().toString());
    }
}
