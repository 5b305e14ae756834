/*
 * Full-screen form that checks its two fields locally before calling Buddy.loginUser, showing a
 * progress bar during the call. On success the returned user becomes GlobalState's authenticated
 * user, the main screen starts and this screen finishes, so Back does not return to it. On failure
 * the server's error message appears in a dialog and the screen stays. The other two buttons start
 * the account-creation and reset screens and leave this one open.
 */
package com.syberio.picit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.models.User;

/**
 * Log-in screen. It signs the user in and opens the main screen, and leads to account creation
 * and password reset.
 */
public class PicitLoginActivity extends Activity {
    private EditText mUserName;
    private EditText mPassword;
    private ProgressBar mProgress;
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android throws if a window feature is requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_picit_login);

        // Kept so the anonymous listeners, where this is the listener, can reach the activity.
        mActivity = this;

        mUserName = (EditText)findViewById(R.id.editUsername);
        mPassword = (EditText)findViewById(R.id.editPassword);
        mProgress = (ProgressBar)findViewById(R.id.progressBar);

        ((Button)findViewById(R.id.loginBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        ((Button)findViewById(R.id.createAccountBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mActivity, PicitCreateAccountActivity.class));
            }
        });
        ((Button)findViewById(R.id.resetPassBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mActivity, PicitResetPassActivity.class));
            }
        });
    }

    private void login() {
        // The else-if chain flags only the first blank field. With both fields empty, only the
        // username gets an error, and a name of spaces counts as blank.
        if (mUserName.getText().toString().trim().equals("")) {
            mUserName.setError("Please provide a username");
        } else if (mPassword.getText().toString().trim().equals("")) {
            mPassword.setError("Please provide a password");
        } else {
            mProgress.setVisibility(View.VISIBLE);
            // The name is sent trimmed but the password is sent exactly as typed; trimming the
            // password only serves the blank check.
            Buddy.loginUser(mUserName.getText().toString().trim(), mPassword.getText().toString(),
                    new BuddyCallback<User>(User.class) {
                @Override
                public void completed(BuddyResult<User> result) {
                    // Hidden before the branch so the bar goes away in both outcomes.
                    mProgress.setVisibility(View.GONE);
                    if (result.getIsSuccess()) {
                        GlobalState.getInstance().setAuthenticatedUser(result.getResult());
                        startActivity(new Intent(mActivity, PicitMainActivity.class));
                        mActivity.finish();
                    } else {
                        GlobalState.getInstance().showMessage(mActivity, "Error", result.getErrorMessage());
                    }
                }
            });
        }
    }
}
