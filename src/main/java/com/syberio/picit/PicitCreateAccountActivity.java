/*
 * Runs the sign-up form: it checks the typed fields locally, asks the Buddy backend whether the
 * email is already registered, creates the user, then saves a contact list for it through
 * BackendWrapper. Control runs from the button to createAccount, through nested Buddy callbacks,
 * and ends in the contacts-saved listener registered in onCreate. That listener either posts a
 * confirmation request and finishes the activity, or deletes the new user and unlocks the form.
 * From the first remote call until one of these failure paths runs, the fields stay disabled and
 * the progress bar stays visible.
 */
package com.syberio.picit;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.models.PagedResult;
import com.buddy.sdk.models.User;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class PicitCreateAccountActivity extends Activity {
    private TextView mUserName;
    private TextView mPassword;
    private TextView mRetypePassword;
    private TextView mEmail;
    private CheckBox mAcceptPolicy;
    private Button mCreateAccountBtn;
    private ProgressBar mProgress;
    /**
     * Holds this activity so the anonymous callbacks can show toasts and call finish without
     * qualifying the outer class.
     */
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android throws if a
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_picit_createaccount);

        mActivity = this;

        // The listener goes on the shared BackendWrapper singleton before the button can start
        // createAccount, so the saveUserContacts call made there reports back here; status true
        // means the contacts were saved.
        BackendWrapper.getInstance().setOnUserContactsSavedListener(new OnUserContactsSaved() {
            @Override
            public void onUserContactsSaved(boolean status, String message) {
                if (status) {
                    RequestParams params = new RequestParams();
                    // Reads the user that createAccount's success branch stored in GlobalState
                    // just before it saved the contacts.
                    params.put("emailAddr", GlobalState.getInstance().getAuthenticatedUser().email);
                    params.put("userName", GlobalState.getInstance().getAuthenticatedUser().userName);
                    params.put("app_platform", "Android");

                    PicitRestClient.post(PicitRestClient.CONFIRM_URL, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            GlobalState.getInstance().showCustomToast(mActivity, getResources().getString(R.string.account_successfully_created), Toast.LENGTH_SHORT);

                            mActivity.finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            GlobalState.getInstance().showCustomToast(mActivity, getResources().getString(R.string.account_successfully_created), Toast.LENGTH_SHORT);

                            mActivity.finish();
                        }
                    });
                } else {
                    //Delete the newly created user
                    Buddy.delete("/users/me", null, new BuddyCallback<JsonObject>(JsonObject.class) {
                        @Override
                        public void completed(BuddyResult<JsonObject> objectBuddyResult) {
                            // The save error is shown whatever the delete call returns, and the
                            // form is unlocked so the user can retry, without the contact added
                            // for the deleted account.
                            GlobalState.getInstance().showCustomToast(mActivity, message, Toast.LENGTH_SHORT);
                            BackendWrapper.getInstance().getUserContacts().clear();
                            setFieldsEnabled(true);
                            mProgress.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        // These lookups can follow the listener registration because the listener only fires after
        // a click and remote calls, by which time every view field is set.
        mUserName = (TextView)findViewById(R.id.editUsername);
        mPassword = (TextView)findViewById(R.id.editPassword);
        mRetypePassword = (TextView)findViewById(R.id.retypePassword);
        mEmail = (TextView)findViewById(R.id.editEmail);
        mAcceptPolicy = (CheckBox)findViewById(R.id.checkBoxResponse);

        TextView acceptPolicyText = (TextView)findViewById(R.id.checkBoxDesc);
        // Html.fromHtml renders the markup in the policy string, and LinkMovementMethod makes its
        // links tappable.
        acceptPolicyText.setText(Html.fromHtml(getResources().getString(R.string.acceptPolicy)));
        acceptPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        mCreateAccountBtn = (Button)findViewById(R.id.createAccountBtn);
        mProgress = (ProgressBar)findViewById(R.id.progressBar);
        // Hidden until createAccount starts the remote calls; the failure paths hide it again.
        mProgress.setVisibility(View.GONE);

        // The bundle is non-null only when the activity is recreated, and the keys read here match
        // those written in onSaveInstanceState.
        if(savedInstanceState != null) {
            mUserName.setText(savedInstanceState.getString("userName"));
            mPassword.setText(savedInstanceState.getString("password"));
            mRetypePassword.setText(savedInstanceState.getString("retype"));
            mEmail.setText(savedInstanceState.getString("email"));
            mAcceptPolicy.setChecked(savedInstanceState.getBoolean("chk"));
        }

        mCreateAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccount();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must stay in step with the restore block in onCreate, or the restored fields
        // come back empty.
        super.onSaveInstanceState(outState);

        outState.putString("userName", mUserName.getText().toString());
        outState.putString("password", mPassword.getText().toString());
        outState.putString("retype", mRetypePassword.getText().toString());
        outState.putString("email", mEmail.getText().toString());
        outState.putBoolean("chk", mAcceptPolicy.isChecked());
    }

    /**
     * Disabling the button as well as the inputs stops a second click from starting another lookup
     * and create while one is still pending.
     */
    private void setFieldsEnabled(boolean enable) {
        mUserName.setEnabled(enable);
        mPassword.setEnabled(enable);
        mRetypePassword.setEnabled(enable);
        mEmail.setEnabled(enable);
        mAcceptPolicy.setEnabled(enable);
        mCreateAccountBtn.setEnabled(enable);
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog, and cancelable lets the back
     * key dismiss it too.
     */
    private void showMessage(String title, String message) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PicitCreateAccountActivity.this);
        dlgAlert.setMessage(message);
        dlgAlert.setTitle(title);
        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

    /**
     * Checks run in a fixed order: non-blank username, password and email after trimming, matching
     * passwords, then the policy box. Only the first failure is reported and no remote call
     * starts. For example, a username of two spaces trims to "" and flags only the username, even
     * if every other field is empty too.
     */
    private void createAccount() {
        if (!mUserName.getText().toString().trim().equals("")) {
            if (!mPassword.getText().toString().trim().equals("")) {
                if (!mEmail.getText().toString().trim().equals("")) {
                    // The password is stored as typed, so the retype must match it exactly.
                    if (mPassword.getText().toString().equals(mRetypePassword.getText().toString())) {
                        if (mAcceptPolicy.isChecked()) {
                            // Locks the form before the first asynchronous call, so the user
                            // cannot edit values that the later callbacks read again from the
                            // fields.
                            setFieldsEnabled(false);

                            mProgress.setVisibility(View.VISIBLE);

                            //First we verify if the e-mail address is in use
                            Map<String, Object> emailSearchParams = new HashMap<String, Object>();
                            String emailAddr = mEmail.getText().toString();
                            emailSearchParams.put("email", emailAddr);

                            // The email lookup must finish before the user is created; createUser
                            // runs only inside this callback.
                            Buddy.get("/users", emailSearchParams, new BuddyCallback<PagedResult>(PagedResult.class) {
                                @Override
                                public void completed(BuddyResult<PagedResult> pagedBuddyResult) {
                                    // A failed lookup unlocks the form and shows the backend's
                                    // error text instead of going on.
                                    if (pagedBuddyResult.getIsSuccess()) {
                                        //Convert paged results into a list of User objects
                                        List<User> foundUsers = pagedBuddyResult.getResult().convertPageResults(User.class);

                                        // An empty list means no existing account has this email;
                                        // any match, even one, blocks creation.
                                        if (foundUsers.size() == 0) {
                                            //Now we create the user
                                            Buddy.createUser(mUserName.getText().toString(),
                                                             mPassword.getText().toString(), "", "",
                                                             mEmail.getText().toString(), null,
                                                             "Unknown", "",
                                                             new BuddyCallback<User>(User.class) {
                                                 @Override
                                                 public void completed(BuddyResult<User> userBuddyResult) {
                                                     if (userBuddyResult != null) {
                                                         // On success, control moves on to the contacts-saved
                                                         // listener in onCreate; this branch leaves the form
                                                         // locked.
                                                         if (userBuddyResult.getIsSuccess()) {
                                                             // The user must be stored first, because the next
                                                             // lines and the listener read it back from
                                                             // GlobalState.
                                                             GlobalState.getInstance().setAuthenticatedUser(userBuddyResult.getResult());
                                                             // The new user's own name and id are added as the
                                                             // first contact.
                                                             BackendWrapper.getInstance().addContact(GlobalState.getInstance().getAuthenticatedUser().userName,
                                                                                                     GlobalState.getInstance().getAuthenticatedUser().id);
                                                             BackendWrapper.getInstance().addContact("helpdesk", "bv.xpjbbptrkdmz");
                                                             // Saving triggers the listener set in onCreate; on
                                                             // failure that listener clears these contacts and
                                                             // deletes the account.
                                                             BackendWrapper.getInstance().saveUserContacts(mActivity, "add");
                                                         } else {
                                                             // Unlocks the form so the user can correct the input
                                                             // and try again.
                                                             setFieldsEnabled(true);

                                                             mProgress.setVisibility(View.GONE);

                                                             //The account creation failed
                                                             showMessage("Error", "Failed to create user account. " + userBuddyResult.getErrorMessage());
                                                         }
                                                     }
                                                 }
                                            });
                                        } else {
                                            setFieldsEnabled(true);

                                            mProgress.setVisibility(View.GONE);
                                            // The error is attached to the email field, so the
                                            // user sees where to change the input.
                                            mEmail.setError("The specified email address is already in use");
                                        }
                                    } else {
                                        setFieldsEnabled(true);

                                        mProgress.setVisibility(View.GONE);
                                        showMessage("Error", "An error occured when trying to create the user. " + pagedBuddyResult.getErrorMessage());
                                    }
                                }
                            });
                        } else {
                            mAcceptPolicy.setError("You must check that you have accepted the Privacy Policy and Terms of the service");
                        }
                    } else {
                        // Mismatched passwords show a dialog rather than a field error, and the
                        // form was never locked.
                        showMessage("Error", "The provided passwords do not match");
                    }
                } else {
                    mEmail.setError("You must specify a valid e-mail address");
                }
            } else {
                mPassword.setError("Please provide a password");
            }
        } else {
            // Reached only when the trimmed username is empty; the later checks are skipped.
            mUserName.setError("Please provide a username");
        }
    }
}
