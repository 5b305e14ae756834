/*
 * Sets up picits between two users through the helpers, then drives the main screen. The first
 * test checks the lists and the unwatched count in the title, opening a received picit and
 * returning its id, and the camera path through to the send screen with the photo bytes and the
 * chosen time. The second test checks that a failed list load shows a toast, and that rebinding a
 * recycled row clears and drops the previous user's picture.
 */
package com.syberio.picit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.buddy.sdk.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PicitMainActivityTest extends PicitTestBase {

    @Test
    public void listsPicitsOpensOneMarksItWatchedAndSendsANewPicture() throws Exception {
        User friend = signUp("friend", "Unknown");
        User me = signUp("viewer", "Unknown");
        // Friend receives one picit here, then sends two to me. Me ends up with two received and
        // one sent, the counts awaited below.
        sendPicit(friend, 5, new byte[] {1});
        logIn(friend);
        String first = sendPicit(me, 3, new byte[] {2});
        sendPicit(me, 3, new byte[] {3});
        logIn(me);

        AppCompatActivity main = Robolectric.buildActivity(PicitMainActivity.class).setup().get();
        RecyclerView received = main.findViewById(R.id.recvPicitsView);
        RecyclerView sent = main.findViewById(R.id.sentPicitsView);
        // Awaited because the lists load asynchronously after onResume.
        await(() -> received.getAdapter().getItemCount() == 2 && sent.getAdapter().getItemCount() == 1);
        assertEquals("Picit (2)", main.getSupportActionBar().getTitle());
        await(() -> received.findViewHolderForAdapterPosition(0) != null);
        assertEquals(friend.userName, ((TextView) received.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.userName)).getText().toString());

        // Row 0 holds the first picit received and is still unwatched. The click opens the viewer
        // for a result and marks that picit as selected.
        received.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult view = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PicitViewActivity.class.getName(), view.intent.getComponent().getClassName());
        assertEquals(me.id, view.intent.getStringExtra("uID"));
        assertEquals(first, GlobalState.getInstance().getSelPicit().getId());
        // Asserted at once, with no await: returning RESULT_OK with the pID marks the picit
        // watched, and the title drops from 2 to 1.
        shadowOf(main).receiveResult(view.intent, Activity.RESULT_OK, new Intent().putExtra("pID", first));
        assertEquals("Picit (1)", main.getSupportActionBar().getTitle());

        shadowOf(main).clickMenuItem(R.id.new_picit);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] picture = {7, 8, 9};
        // Writes the picture to the path the camera intent names, as a camera app would.
        try (FileOutputStream out = new FileOutputStream(new File(
                camera.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()))) {
            out.write(picture);
        }
        // Null data is fine here because the capture branch checks only the request code.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // Item 1 of the time-to-watch list is the label 5, so the send intent must carry ttw 5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(PicitSendActivity.class.getName(), send.getComponent().getClassName());
        assertArrayEquals(picture, send.getByteArrayExtra("picitData"));
        assertEquals(5, send.getIntExtra("ttw", 0));
    }

    @Test
    public void aFailedListLoadShowsAnErrorAndARecycledRowDropsTheEarlierUsersPicture() {
        User pictured = signUp("pictured", "Unknown");
        pictured.profilePictureUrl = server.url("/pictured.jpg");
        User plain = signUp("plain", "Unknown");
        // Gives plain the no_pic mapping, so binding plain's row loads no picture.
        GlobalState.getInstance().setUserToProfileURLMapping(plain.id, "no_pic");
        // Points the list request at a path the server does not serve. The load listener's failure
        // branch then shows "Failed to load picits. Not Found".
        PicitRestClient.INFO_URL = server.url("/nowhere");
        AppCompatActivity main = Robolectric.buildActivity(PicitMainActivity.class).setup().get();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Failed to load picits. Not Found", latestToastText());

        ArrayList<PicitInfo> rows = new ArrayList<PicitInfo>();
        for (User sender : new User[] {pictured, plain}) {
            rows.add(new PicitInfo(main, null));
            rows.get(rows.size() - 1).setSenderId(sender.id);
        }
        PicitDataAdapter adapter = new PicitDataAdapter(rows, null, null);
        PicitDataAdapter.ViewHolder holder = adapter.onCreateViewHolder((ViewGroup) main.findViewById(R.id.recvPicitsView), 0);
        // A red drawable plays the picture left behind by a recycled row.
        holder.mProfileImageView.setImageDrawable(new ColorDrawable(Color.RED));
        adapter.onBindViewHolder(holder, 0);
        // Binding row 0 clears the old picture before any load finishes.
        assertNull(holder.mProfileImageView.getDrawable());
        adapter.onBindViewHolder(holder, 1);
        // Waits until pictured's profile URL lookup has finished, then requires that no load is
        // pending for the view. The earlier user's picture must not reach the row now bound to
        // plain.
        await(() -> !GlobalState.getInstance().getUserToProfileURLMapping(pictured.id).equals(""));
        assertNull(ImageLoader.getInstance().getLoadingUriForView(holder.mProfileImageView));
    }
}
