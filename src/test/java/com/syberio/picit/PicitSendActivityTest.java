/*
 * Exercises the send screen against the local picit web server and the in-memory Buddy backend. A
 * send to a typed name stores a picit with sender, recipient, watch time and version, and adds the
 * recipient to the sender's contacts. An unknown name or a failing store URL leaves the screen
 * open with an error. Picking a contact from the list fills the name field. Contacts saved to
 * Buddy metadata reload with unusual characters intact.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.widget.EditText;
import android.widget.ListView;

import com.buddy.sdk.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class PicitSendActivityTest extends PicitTestBase {

    /**
     * Builds the screen with the extras it is started with: the picture bytes and a watch time of
     * 10, which the first test later finds stored as the string "10".
     */
    private static ActivityController<PicitSendActivity> sendScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicitSendActivity.class)
                .putExtra("picitData", new byte[] {4, 2}).putExtra("ttw", 10);
        return Robolectric.buildActivity(PicitSendActivity.class, intent).setup();
    }

    private static void send(Activity screen, String recipient) {
        ((EditText) screen.findViewById(R.id.userNameInput)).setText(recipient);
        // The send is triggered through the menu item whose id is progressBarView, not through a
        // button.
        shadowOf(screen).clickMenuItem(R.id.progressBarView);
    }

    @Test
    public void sendsToATypedUserWhoThenBecomesAContact() {
        User recipient = signUp("receiver", "Unknown");
        User me = signUp("typist", "Unknown");
        Activity screen = sendScreen().get();
        send(screen, recipient.userName);
        await(screen::isFinishing);

        Map<String, String> picit = server.getPicits().get(server.getPicits().size() - 1);
        assertEquals(recipient.id, picit.get("dest_userID"));
        assertEquals(me.id, picit.get("send_userID"));
        assertEquals(me.userName, picit.get("senderName"));
        assertEquals(recipient.userName, picit.get("recipientName"));
        assertEquals("10", picit.get("timeToWatch"));
        assertEquals(GlobalState.getInstance().getVersion(screen), picit.get("version"));
        assertTrue(picit.get("id").matches("[0-9a-f]{40}"));
        assertTrue(BackendWrapper.getInstance().existsContact(recipient.id));
        // The stored contacts value is run through Html.fromHtml, which undoes any HTML entities
        // in it, before it is searched for the recipient's id.
        assertTrue(Html.fromHtml(metadata(me.id + "_CONTACTS_LIST").getResult().value.toString()).toString()
                .contains(recipient.id));
    }

    @Test
    public void sendsToAContactChosenFromTheListAndNothingToAnUnknownNameOrAfterAFailedStore() {
        User recipient = signUp("chosen", "Unknown");
        signUp("chooser", "Unknown");
        // Clearing the shared contact list first makes the chosen recipient the only entry, so row
        // 0 further down is that recipient.
        BackendWrapper.getInstance().getUserContacts().clear();
        BackendWrapper.getInstance().addContact(recipient.userName, recipient.id);
        // The current picit count lets the test show that the failed sends add nothing, and locate
        // the later successful picit at this index.
        int stored = server.getPicits().size();

        Activity unknown = sendScreen().get();
        send(unknown, "nobody-by-that-name");
        // The progress dialog is grabbed right after the click, before a later alert replaces it
        // as the latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertEquals("The specified username was not found!", latestDialogMessage());
        assertFalse(unknown.isFinishing());
        assertEquals(stored, server.getPicits().size());

        // The store URL is pointed at /nowhere, which the test expects to fail. It is set back
        // afterwards because the field is static and later tests rely on it.
        PicitRestClient.STORE_URL = server.url("/nowhere");
        send(unknown, recipient.userName);
        Dialog failing = ShadowDialog.getLatestDialog();
        await(() -> latestDialogMessage().startsWith("An error occured when trying to send your Picit!"));
        assertFalse(failing.isShowing());
        PicitRestClient.STORE_URL = server.url("/store");

        Activity screen = sendScreen().get();
        ListView contacts = screen.findViewById(R.id.contactsListView);
        // A click on row 0 is expected to copy that contact's name into the input before sending.
        contacts.performItemClick(null, 0, 0);
        assertEquals(recipient.userName, ((EditText) screen.findViewById(R.id.userNameInput)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.progressBarView);
        await(screen::isFinishing);
        assertEquals(recipient.id, server.getPicits().get(stored).get("dest_userID"));
    }

    @Test
    public void recreatedScreenShowsContactsReloadedWithTheirNamesIntact() {
        User me = signUp("reloader", "Unknown");
        // An ampersand, quotes and an angle bracket check that saving and reloading keep such
        // characters.
        String oddName = "Tom & \"Jerry\" <3's";
        BackendWrapper.getInstance().getUserContacts().clear();
        BackendWrapper.getInstance().addContact(oddName, "bv.odd");
        // Saving completes later, so the test polls Buddy until the contacts metadata key exists
        // before it builds the screen.
        BackendWrapper.getInstance().saveUserContacts(RuntimeEnvironment.getApplication(), "load");
        await(() -> metadata(me.id + "_CONTACTS_LIST").getIsSuccess());

        ActivityController<PicitSendActivity> controller = sendScreen();
        // Recreating the activity makes the screen read its contacts again; the list is expected
        // to show exactly the one saved contact.
        controller.recreate();
        ListView contacts = controller.get().findViewById(R.id.contactsListView);
        await(() -> contacts.getAdapter().getCount() == 1);
        assertEquals(oddName, ((UserContact) contacts.getAdapter().getItem(0)).getName());
        assertEquals("bv.odd", ((UserContact) contacts.getAdapter().getItem(0)).getId());

        BackendWrapper.getInstance().getUserContacts().clear();
        // Loading by the user's id is expected to refill the cleared in-memory list from Buddy
        // with the one saved contact.
        BackendWrapper.getInstance().loadUserContacts(new String(me.id));
        await(() -> BackendWrapper.getInstance().getUserContacts().size() == 1);
    }
}
