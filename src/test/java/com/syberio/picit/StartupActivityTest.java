/*
 * Tests the launcher screen. With no network, or with no params key in Buddy metadata, it shows a
 * dialog whose OK button closes it. Online with params, it loads the store URL, info URL and info
 * message into PicitRestClient. It then opens the login screen when no user is signed in, or the
 * main screen for a signed-in Buddy user.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.buddy.sdk.Buddy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartupActivityTest extends PicitTestBase {

    @Test
    public void offlineShowsErrorWhoseOkClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both mobile and wifi info cleared there is no network, and the dialog is expected
        // straight from setup, without waiting.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Connection error"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(controller.get()::isFinishing);
    }

    @Test
    public void failedParamsRequestShowsErrorWhoseOkClosesTheApp() {
        // Removing the params key makes the launcher's metadata GET fail with Buddy's missing-key
        // message, which the dialog shows after its prefix.
        buddy(cb -> Buddy.delete("/metadata/app/params", null, cb), Boolean.class);
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        await(() -> latestDialogMessage() != null);
        assertEquals("Connection error; No app metadata under the key params", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(controller.get()::isFinishing);
    }

    @Test
    public void onlineLoadsParamsThenOpensLogInOrTheMainScreen() {
        // Blanking the static URL first proves that startApp loads it again rather than keeping an
        // earlier test's value.
        PicitRestClient.STORE_URL = "";
        // Deleting the signed-in Buddy user leaves no current user, so the launcher is expected to
        // go to login.
        buddy(cb -> Buddy.delete("/users/me", null, cb), Boolean.class);
        assertEquals(PicitLoginActivity.class.getName(), startApp().getComponent().getClassName());
        assertEquals(server.url("/store"), PicitRestClient.STORE_URL);
        assertEquals(server.url("/info"), PicitRestClient.INFO_URL);
        assertEquals("Welcome to Picit", PicitRestClient.INFO_MSG);

        String userId = signUp("starter", "Unknown").id;
        // Only the app's record is cleared; Buddy still has the user signed in, and the launcher
        // is expected to restore it from there.
        GlobalState.getInstance().setAuthenticatedUser(null);
        assertEquals(PicitMainActivity.class.getName(), startApp().getComponent().getClassName());
        assertEquals(userId, GlobalState.getInstance().getAuthenticatedUser().id);
    }
}
