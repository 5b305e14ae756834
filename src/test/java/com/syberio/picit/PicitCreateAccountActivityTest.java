/*
 * Drives the account-creation form through its three outcomes. Mismatched passwords are refused
 * locally in a dialog. An email already in use is refused by the server with the error on the
 * email field, and no account is made. A valid form creates and authenticates the user, stores
 * their contacts as metadata, records a confirmation on the server, shows a toast and closes.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.TextView;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PicitCreateAccountActivityTest extends PicitTestBase {

    /**
     * Every call builds a fresh screen, fills all four fields, ticks the checkbox and clicks once.
     * It returns the screen so callers can inspect its fields and state.
     */
    private static Activity fillForm(String name, String password, String retype, String email) {
        Activity screen = Robolectric.buildActivity(PicitCreateAccountActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.editUsername)).setText(name);
        ((TextView) screen.findViewById(R.id.editPassword)).setText(password);
        ((TextView) screen.findViewById(R.id.retypePassword)).setText(retype);
        ((TextView) screen.findViewById(R.id.editEmail)).setText(email);
        ((CheckBox) screen.findViewById(R.id.checkBoxResponse)).setChecked(true);
        screen.findViewById(R.id.createAccountBtn).performClick();
        return screen;
    }

    @Test
    public void refusesDifferentPasswordsAndAnEmailInUse() {
        Activity screen = fillForm("newcomer", "one", "two", "newcomer@mail.test");
        // Checked straight after the click with no await, so the mismatch is caught before any
        // server call.
        assertEquals("The provided passwords do not match", latestDialogMessage());

        User existing = signUp("owner", "Unknown");
        screen = fillForm("newcomer", "one", "one", existing.email);
        TextView email = screen.findViewById(R.id.editEmail);
        await(() -> email.getError() != null);
        assertEquals("The specified email address is already in use", email.getError().toString());
        // A failing login shows that the refused form created no account.
        assertFalse(buddy(cb -> Buddy.loginUser("newcomer", "one", cb), User.class).getIsSuccess());
    }

    @Test
    public void createsUserSavesContactsSendsConfirmationAndCloses() {
        // The name is made unique from the number of confirmations the server already holds, for
        // example "creator0" on a fresh server, so reruns do not collide on a taken name.
        String name = "creator" + server.getConfirmations().size();
        Activity screen = fillForm(name, "pass", "pass", name + "@mail.test");
        await(screen::isFinishing);

        User user = GlobalState.getInstance().getAuthenticatedUser();
        assertEquals(name, user.userName);
        assertTrue(buddy(cb -> Buddy.loginUser(name, "pass", cb), User.class).getIsSuccess());
        // Reads the stored value through Html.fromHtml so escaped XML text becomes plain before
        // the attribute search.
        String contacts = Html.fromHtml(metadata(user.id + "_CONTACTS_LIST").getResult().value.toString()).toString();
        assertTrue(contacts.contains("name=\"" + name + "\" id=\"" + user.id + "\""));
        // Besides the new user's own entry, the saved list must include a helpdesk contact.
        assertTrue(contacts.contains("name=\"helpdesk\""));
        // The newest confirmation must carry the name, the email and the platform "Android".
        Map<String, String> confirmation = server.getConfirmations().get(server.getConfirmations().size() - 1);
        assertEquals(name, confirmation.get("userName"));
        assertEquals(name + "@mail.test", confirmation.get("emailAddr"));
        assertEquals("Android", confirmation.get("app_platform"));
        assertEquals(screen.getString(R.string.account_successfully_created), latestToastText());
    }
}
