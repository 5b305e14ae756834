/*
 * Drives the password reset screen end to end against the in-memory Buddy backend. An empty user
 * name is refused. A reset request writes a code to the log, where the test reads it back.
 * Mismatched passwords and a wrong code are both refused. The right code changes the password, so
 * a Buddy login with the new one succeeds.
 */
package com.syberio.picit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PicitResetPassActivityTest extends PicitTestBase {

    @Test
    public void requestMailsCodeThatResetsThePassword() {
        User user = signUp("forgetful", "Unknown");
        Activity screen = Robolectric.buildActivity(PicitResetPassActivity.class).setup().get();
        screen.findViewById(R.id.reqResetBtn).performClick();
        assertEquals(screen.getString(R.string.reset_pass_username_field_empty), latestDialogMessage());

        ((EditText) screen.findViewById(R.id.editUsername)).setText(user.userName);
        screen.findViewById(R.id.reqResetBtn).performClick();
        EditText code = screen.findViewById(R.id.editPasscode);
        // The passcode field showing marks the reset request as answered, and Buddy delivers that
        // answer later on the main looper, so the test polls for it.
        await(() -> code.getVisibility() == View.VISIBLE);
        // Buddy writes each mailed reset code to the log under the tag Buddy; the last entry is
        // the mail sent for this request.
        String mail = ShadowLog.getLogsForTag("Buddy").get(ShadowLog.getLogsForTag("Buddy").size() - 1).msg;
        assertTrue(mail.startsWith("Mail to " + user.email + ": " + screen.getString(R.string.reset_pass_email_subject)));
        Matcher matcher = Pattern.compile("Reset code: (\\d+)").matcher(mail);
        assertTrue(matcher.find());

        // Appending a digit makes the code wrong (e.g. 123456 becomes 1234569), but this first
        // click is expected to fail earlier on the mismatched passwords.
        code.setText(matcher.group(1) + "9");
        ((EditText) screen.findViewById(R.id.editPassword)).setText("renewed");
        ((EditText) screen.findViewById(R.id.retypePassword)).setText("renewal");
        screen.findViewById(R.id.resetBtn).performClick();
        assertEquals(screen.getString(R.string.reset_pass_password_not_match), latestDialogMessage());

        ((EditText) screen.findViewById(R.id.retypePassword)).setText("renewed");
        screen.findViewById(R.id.resetBtn).performClick();
        await(() -> "The reset code is not valid".equals(latestDialogMessage()));

        code.setText(matcher.group(1));
        screen.findViewById(R.id.resetBtn).performClick();
        await(screen::isFinishing);
        assertTrue(buddy(cb -> Buddy.loginUser(user.userName, "renewed", cb), User.class).getIsSuccess());
    }
}
