/*
 * Before each test, the picit web server is created once per process, its parameters are written
 * to Buddy metadata under params, and the launcher screen is run, so every test starts with the
 * server URLs loaded. Buddy calls are made blocking by polling the main looper until their
 * callback fires. The other helpers build on that to sign users up, log in, read metadata, send
 * picits and read the latest dialog or toast.
 */
package com.syberio.picit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.models.MetadataItem;
import com.buddy.sdk.models.User;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import picitserver.PicitWebServer;

/**
 * Runs the app under Robolectric against the Buddy stand-in and the Picit web server stand-in,
 * with the server's URLs loaded by StartupActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PicitTestBase {
    /**
     * Created by the first test and kept for all later ones in the process, since it is only built
     * while null.
     */
    static PicitWebServer server;
    /**
     * Process-wide counter appended to name prefixes, which keeps names unique because Buddy's
     * users stay in memory across tests.
     */
    private static int users;

    @Before
    public void startServerAndApp() throws Exception {
        if (server == null) {
            server = new PicitWebServer(0);
        }
        // The params must be in place before startApp, since the launcher reads the server URLs
        // from this key.
        buddy(cb -> Buddy.put("/metadata/app/params", StartPicit.params(server), cb), Boolean.class);
        startApp();
    }

    /** Starts the launcher screen and returns the screen it opens next. */
    static Intent startApp() {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        await(startup::isFinishing);
        return shadowOf(startup).getNextStartedActivity();
    }

    /** Runs the main looper, its clock keeping step with real time, until done or 10 s pass. */
    static void await(BooleanSupplier done) {
        // At most 1000 rounds of 10 ms, which gives the 10 s limit. Each round moves the looper
        // clock 10 ms and sleeps 10 ms of real time, so work on other threads can progress.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        // Checked once more, so a condition met on the last round passes and one never met fails
        // with timed out.
        assertTrue("timed out", done.getAsBoolean());
    }

    static <T> BuddyResult<T> buddy(Consumer<BuddyCallback<T>> call, Class<T> cls) {
        AtomicReference<BuddyResult<T>> result = new AtomicReference<BuddyResult<T>>();
        call.accept(new BuddyCallback<T>(cls) {
            @Override
            public void completed(BuddyResult<T> r) {
                result.set(r);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /** Creates a user with a new name, signed in with Buddy and in GlobalState. */
    static User signUp(String prefix, String gender) {
        String name = prefix + (++users);
        User user = buddy(cb -> Buddy.createUser(name, "secret", "", "", name + "@mail.test", null, gender, "", cb),
                User.class).getResult();
        GlobalState.getInstance().setAuthenticatedUser(user);
        return user;
    }

    static User logIn(User user) {
        User signedIn = buddy(cb -> Buddy.loginUser(user.userName, "secret", cb), User.class).getResult();
        GlobalState.getInstance().setAuthenticatedUser(signedIn);
        return signedIn;
    }

    static BuddyResult<MetadataItem> metadata(String key) {
        return buddy(cb -> Buddy.get("/metadata/app/" + key, null, cb), MetadataItem.class);
    }

    /** Sends a picit from the signed-in user through the app's BackendWrapper; returns its id. */
    static String sendPicit(User recipient, int timeToWatch, byte[] picture) {
        int stored = server.getPicits().size();
        BackendWrapper.getInstance().transferPicit(RuntimeEnvironment.getApplication(), recipient.id,
                recipient.userName, timeToWatch, picture);
        await(() -> server.getPicits().size() > stored);
        // Index stored is the first picit added after the call, which is taken to be this one.
        return server.getPicits().get(stored).get("id");
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null before any alert dialog exists, which lets tests poll for the first one.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static String latestToastText() {
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(R.id.toastTextView)).getText().toString();
    }
}
