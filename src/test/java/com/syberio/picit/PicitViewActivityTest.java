/*
 * Sends a picit with a watch time of 3 through the app, then opens the viewer on it as the
 * recipient. The viewer is expected to hide its progress bar, show the count 3, mark the picit
 * watched on the server, and finish with RESULT_OK and the picit's id. A second viewing is
 * expected to show a dialog and cancel.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.buddy.sdk.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class PicitViewActivityTest extends PicitTestBase {

    private static Activity view(User viewer, String picitId) {
        // The viewer takes the picit from GlobalState, while the intent carries only the viewer's
        // id; only the picit's id and watch time are filled in.
        PicitInfo picit = new PicitInfo(RuntimeEnvironment.getApplication(), null);
        picit.setId(picitId);
        picit.setTimeToWatch(3);
        GlobalState.getInstance().setSelPicit(picit);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicitViewActivity.class).putExtra("uID", viewer.id);
        return Robolectric.buildActivity(PicitViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsPicitCountsDownAndClosesWithItsIdOnce() {
        User viewer = signUp("watcher", "Unknown");
        signUp("snapper", "Unknown");
        String id = sendPicit(viewer, 3, new byte[] {1, 2, 3});

        Activity screen = view(viewer, id);
        await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("3", ((TextView) screen.findViewById(R.id.imageViewText)).getText().toString());
        Map<String, String> stored = server.getPicits().get(server.getPicits().size() - 1);
        assertEquals("1", stored.get("watched"));

        // The viewer is expected to finish by itself once the count runs out, within the 10 s
        // await limit.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getStringExtra("pID"));

        Activity again = view(viewer, id);
        await(() -> latestDialogMessage() != null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }
}
