/*
 * Runs the login screen through its refusals and its success in one flow, then checks its two
 * links. An empty password is refused locally. A wrong password is refused by the server with a
 * dialog while the screen stays open and no user is set. The right password authenticates the user
 * and hands over to the main screen.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.buddy.sdk.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PicitLoginActivityTest extends PicitTestBase {

    @Test
    public void logInRefusesEmptyFieldsAndWrongPasswordThenOpensMainScreen() {
        User user = signUp("login", "Unknown");
        // Clears any authenticated user so the later null check proves the wrong password set
        // none.
        GlobalState.getInstance().setAuthenticatedUser(null);
        Activity login = Robolectric.buildActivity(PicitLoginActivity.class).setup().get();
        EditText name = login.findViewById(R.id.editUsername);
        EditText password = login.findViewById(R.id.editPassword);

        name.setText(user.userName);
        login.findViewById(R.id.loginBtn).performClick();
        // The field error appears synchronously, with no server call, since only the name was
        // filled.
        assertEquals("Please provide a password", password.getError().toString());

        password.setText("wrong");
        login.findViewById(R.id.loginBtn).performClick();
        // The wrong password does reach the server, so the test waits for the error dialog.
        await(() -> latestDialogMessage() != null);
        assertEquals("Invalid user name or password", latestDialogMessage());
        assertFalse(login.isFinishing());
        assertNull(GlobalState.getInstance().getAuthenticatedUser());

        password.setText("secret");
        login.findViewById(R.id.loginBtn).performClick();
        // Finishing is the sign of success; the started intent then shows that the main screen
        // comes next.
        await(login::isFinishing);
        assertEquals(user.id, GlobalState.getInstance().getAuthenticatedUser().id);
        assertEquals(PicitMainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenCreateAccountAndResetPassword() {
        Activity login = Robolectric.buildActivity(PicitLoginActivity.class).setup().get();
        login.findViewById(R.id.createAccountBtn).performClick();
        assertEquals(PicitCreateAccountActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so this check sees only the reset
        // screen's intent.
        login.findViewById(R.id.resetPassBtn).performClick();
        assertEquals(PicitResetPassActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
