/*
 * Launch screen that routes the user into the app. With no network it shows a dialog whose OK
 * closes the app. Otherwise it fetches the "/metadata/app/params" metadata and copies the decoded
 * endpoint URLs and info message into PicitRestClient's static fields. Only after that does it ask
 * Buddy for the current user, opening the main screen if a session exists and the login screen if
 * not. It then finishes itself so Back does not return to it.
 */
package com.syberio.picit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.models.MetadataItem;
import com.buddy.sdk.models.User;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * This activity is the starting activity of the picit app
 */
public class StartupActivity extends Activity {
    /**
     * Kept so the anonymous Buddy callbacks can start activities and show toasts from this
     * activity.
     */
    private Activity mActivity;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_picit_startup);
        mActivity = this;

        //check for network connectivity
       if(BackendWrapper.getInstance().isNetworkOnline(this) == false) {
            // The dialog's OK finishes the activity, and neither the metadata request nor sign-in
            // is attempted.
            AlertDialog d = new AlertDialog.Builder(this)
                    .setMessage("Connection error; please make sure that you are connected to a network.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).create();
            d.show();
        } else { //load the app parameters, then perform the sign-in stuff
            // Loads the endpoint URLs and info message into PicitRestClient before sign-in.
            // Routing below runs only when this request succeeds; otherwise an error's OK closes
            // the app.
            Buddy.get("/metadata/app/params", null, new BuddyCallback<MetadataItem>(MetadataItem.class) {
                @Override
                public void completed(BuddyResult<MetadataItem> result) {
                    if (result.getIsSuccess()) {
                        // When the request succeeds but carries no result, resp stays empty, the
                        // URLs keep their existing values, and routing still goes ahead.
                        String resp = "";
                        if (result.getResult() != null)
                            resp = result.getResult().value.toString();
                        try {
                        if (!resp.equals("")) {
                            // The stored value is passed through Html.fromHtml first, so
                            // HTML-escaped characters are decoded before the text is parsed as
                            // JSON.
                            JSONObject respJSON = new JSONObject(Html.fromHtml(resp).toString());
                            // Each URL is stored URL-encoded and is decoded as UTF-8; infoMessage
                            // is used as it is.
                            PicitRestClient.INFO_URL = URLDecoder.decode(respJSON.getString("info_url"), "UTF-8");
                            PicitRestClient.GET_URL = URLDecoder.decode(respJSON.getString("get_url"), "UTF-8");
                            PicitRestClient.STORE_URL = URLDecoder.decode(respJSON.getString("store_url"), "UTF-8");
                            PicitRestClient.CONFIRM_URL = URLDecoder.decode(respJSON.getString("confirm_url"), "UTF-8");
                            PicitRestClient.INFO_MSG = respJSON.getString("infoMessage" );
                        }
                        } catch (Exception ex) {
                            // A parse or decode failure shows a toast and stops the assignments
                            // partway: fields set before the failing key keep their new values and
                            // later ones keep their old values. Sign-in then runs anyway.
                            GlobalState.getInstance().showCustomToast(mActivity,ex.getMessage(), Toast.LENGTH_SHORT);
                        }
                        Buddy.getCurrentUser(new BuddyCallback<User>(User.class) {
                            @Override
                            public void completed(BuddyResult<User> result) {
                                if (result.getIsSuccess()) {
                                    //we're already logged in
                                    GlobalState.getInstance().setAuthenticatedUser(result.getResult());
                                    Intent reLogin = new Intent(mActivity, PicitMainActivity.class);
                                    mActivity.startActivity(reLogin);
                                } else {
                                    Intent login = new Intent(mActivity, PicitLoginActivity.class);
                                    mActivity.startActivity(login);
                                }
                                // Runs on both branches, so this screen never stays on the back
                                // stack behind the next one.
                                mActivity.finish();
                            }
                        });
                    } else {
                        new AlertDialog.Builder(mActivity)
                                .setMessage("Connection error; " + result.getErrorMessage())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }).create().show();
                    }
                }
            });
        }
    }
}
