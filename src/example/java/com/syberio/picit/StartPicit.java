/*
 * Boots the app under Robolectric against a local PicitWebServer so that the screen the launcher
 * leads to can be seen and captured. The server is created first because its URLs go into the JSON
 * text that params builds and Buddy.put stores under the app metadata key. StartupActivity is then
 * driven by idling the main looper until it finishes. The activity it started is built from that
 * same intent, laid out, drawn into a bitmap and written as a PNG, and only then is the server
 * stopped.
 */
package com.syberio.picit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import picitserver.PicitWebServer;

/**
 * Starts Picit with Robolectric as its host: the Picit web server stand-in on 127.0.0.1, its URLs
 * in the Buddy app metadata "params", then the launcher screen. Prints the screen the app shows
 * next and saves a screenshot of it as target/picit-start.png.
 * Run with: mvn test -Dtest=StartPicit -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPicit {

    /** The app metadata "params" that point the app at the server. */
    static Map<String, Object> params(PicitWebServer server) {
        // The whole value is one hand-built JSON string, and every URL in it comes from
        // server.url. This points the app at the paths of this very server instance.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("value", "{\"info_url\":\"" + server.url("/info") + "\",\"get_url\":\"" + server.url("/get")
                + "\",\"store_url\":\"" + server.url("/store") + "\",\"confirm_url\":\"" + server.url("/confirm")
                + "\",\"infoMessage\":\"Welcome to Picit\"}");
        return params;
    }

    @Test
    public void start() throws Exception {
        PicitWebServer server = new PicitWebServer(0);
        // The callback is empty, so the test neither waits for nor checks the outcome of storing
        // the params.
        Buddy.put("/metadata/app/params", params(server), new BuddyCallback<Boolean>(Boolean.class) {
            @Override
            public void completed(BuddyResult<Boolean> result) {
            }
        });

        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Runs at most 500 rounds of idling plus a 10 ms sleep, about five seconds in all. This
        // gives background work time to post its results to the main thread, and the loop stops
        // early once the startup activity finishes.
        for (int i = 0; i < 500 && !startup.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If StartupActivity started nothing, this intent is null and the next line throws.
        Intent next = shadowOf(startup).getNextStartedActivity();
        System.out.println("Picit shows: " + next.getComponent().getClassName());

        // The screen is built with the intent StartupActivity actually sent, so its extras reach
        // it as they would in the app.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Idles once more so that posted layout and loading work runs before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout. The class-level NATIVE graphics
        // mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and each run overwrites the file.
        try (FileOutputStream out = new FileOutputStream("target/picit-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/picit-start.png");
        server.stop();
    }
}
