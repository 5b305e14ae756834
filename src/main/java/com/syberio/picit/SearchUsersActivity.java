/*
 * Collects user-search criteria and runs a search through BackendWrapper. onCreate builds the
 * form: a gender spinner, a maximum result count defaulting to 10, a recent-activity switch, and a
 * maximum distance field that is shown only when the location preference is on. The toolbar search
 * item validates the inputs, converts the distance from kilometres to metres, marks a search as
 * running and calls searchForUsers. The listener registered in onCreate handles completion: it
 * opens the results screen when BackendWrapper holds results, otherwise shows a toast, then clears
 * the running flag. onResume refreshes the signed-in user in GlobalState.
 */
package com.syberio.picit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.models.User;

public class SearchUsersActivity extends AppCompatActivity {
    private Switch mRecentActivity;
    private Spinner mGenderSpinner;
    private EditText mMaxDistance;
    private EditText mMaxResults;
    /**
     * Set when a search starts and cleared by the completion listener; onCreateOptionsMenu reads
     * it so the search item is disabled while a search is running.
     */
    private boolean mSearchInProgress = false;
    private Activity mCtx;
    private SharedPreferences mPrefs;
    /**
     * Read once from preferences in onCreate; when false the distance field is hidden, not
     * validated, and the search is sent with a distance of 0.
     */
    private boolean mAllowLocation = false;
    private ProgressBar mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picit_searchusers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Find Picit users");

        mGenderSpinner = (Spinner) findViewById(R.id.genderSpinner);
        mMaxDistance = (EditText) findViewById(R.id.distInput);
        mMaxResults = (EditText) findViewById(R.id.maxResInput);
        mRecentActivity = (Switch) findViewById(R.id.showRecentSwitch);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);

        mRecentActivity.setTextOff(getResources().getString(R.string.switchOff));
        mRecentActivity.setTextOn(getResources().getString(R.string.switchOn));


        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.gender, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGenderSpinner.setAdapter(adapter);

        mPrefs = getSharedPreferences(GlobalState.PREFS_NAME, MODE_PRIVATE);

        mAllowLocation = mPrefs.getBoolean("pref_key_location", false);

        if(mAllowLocation==true) {
            // Default of 9999 km, which becomes 9,999,000 m when the search runs.
            mMaxDistance.setText("9999");
        } else {
            TextView maxDistanceTxt = (TextView)findViewById(R.id.distInputTxt);
            maxDistanceTxt.setVisibility(View.GONE);
            mMaxDistance.setVisibility(View.GONE);
        }
        mMaxResults.setText("10");
        mCtx = this;

        //subscribe to the event listeners
        BackendWrapper.getInstance().setOnUserSearchListener(new OnUserSearchCompleted() {
            @Override
            public void onUserSearchCompleted(boolean status, String errMesg) {
                // Results are not passed in; the listener reads the list stored in the
                // BackendWrapper singleton.
                if (status == true) {
                    if (BackendWrapper.getInstance().getUserSearchResults().size() > 0) {
                        //go to results
                        Intent resultsIntent = new Intent(mCtx, UserSearchResultsActivity.class);
                        try {
                            // Any exception from starting the results screen is discarded, leaving
                            // the user on this form.
                            mCtx.startActivity(resultsIntent);
                        } catch (Exception ex) {}
                    } else {
                        GlobalState.getInstance().showCustomToast(mCtx, "Search returned no results. " +
                                errMesg, Toast.LENGTH_SHORT);
                    }
                } else {
                    GlobalState.getInstance().showCustomToast(mCtx, "An error occured during search.  " +
                            errMesg, Toast.LENGTH_SHORT);
                }
                // Runs for every outcome, so the search item is enabled again even after an error.
                mSearchInProgress = false;
                invalidateOptionsMenu();
                mProgress.setVisibility(View.GONE);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_picit_search_users, menu);
        // The search item ends up enabled exactly when no search is running; invalidateOptionsMenu
        // calls elsewhere make this method run again.
        for(int x=0; x < menu.size(); x++) {
            MenuItem itm = menu.getItem(x);
            if (itm.getItemId() == R.id.search_for_users_btn) {
                if (mSearchInProgress == true) {
                    itm.setEnabled(false);
                } else {
                    itm.setEnabled(true);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search_for_users_btn) {

            String userTypeToSearch = "";
            int maxDist = 0;
            int maxResults = 0;
            int recentActiveSinceMins = 0; //any time

            // Sends the spinner's display text as the user type, so the search depends on the
            // strings in R.array.gender.
            userTypeToSearch = mGenderSpinner.getSelectedItem().toString();

            // Empty text stops the search with a toast; non-numeric text is reset to 10. Zero and
            // negative counts pass this check unchanged.
            if (mMaxResults.getText().toString().equals("")) {
                GlobalState.getInstance().showCustomToast(mCtx,
                        getResources().getString(R.string.maxres_cannot_be_empty), Toast.LENGTH_SHORT);
                return false;
            } else {
                try {
                    maxResults = Integer.parseInt(mMaxResults.getText().toString());
                } catch (NumberFormatException e) {
                    GlobalState.getInstance().showCustomToast(this,
                            getResources().getString(R.string.maxres_needs_to_be_numeric), Toast.LENGTH_SHORT);
                    mMaxResults.setText("10");
                    return false;
                }
            }

            if(mRecentActivity.isChecked() == true ) {
                // Switch on limits the search to users active in the last 30 minutes; off sends 0.
                recentActiveSinceMins = 30 ; //mins
            }

            if(mAllowLocation==true) {
                if (mMaxDistance.getText().toString().equals("")) {
                    GlobalState.getInstance().showCustomToast(mCtx,
                            getResources().getString(R.string.dist_cannot_be_empty), Toast.LENGTH_SHORT);
                    return false;
                } else {
                    try {
                        maxDist = Integer.parseInt(mMaxDistance.getText().toString());
                        // Kilometers to meters, e.g. the default 9999 becomes 9,999,000. A distance
                        // whose meters overflow an int is refused like one that is not a number.
                        if (maxDist > Integer.MAX_VALUE / 1000) throw new NumberFormatException();
                        maxDist *= 1000; //convert to meters
                    } catch (NumberFormatException e) {
                        GlobalState.getInstance().showCustomToast(this,
                                getResources().getString(R.string.dist_needs_to_be_numeric), Toast.LENGTH_SHORT);
                        mMaxDistance.setText("9999");
                        return false;
                    }
                }
            }

            // The flag is set and the menu invalidated before the call, so the search item is
            // already disabled if the search takes a while.
            mSearchInProgress = true;
            invalidateOptionsMenu();
            mProgress.setVisibility(View.VISIBLE);
            BackendWrapper.getInstance().searchForUsers(this,
                    userTypeToSearch,
                    maxResults, maxDist, recentActiveSinceMins);
        }
        // Returns true for every item, including ones this method does not handle.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume; a failed or null result leaves the user stored in GlobalState
        // unchanged.
        Buddy.getCurrentUser(new BuddyCallback<User>(User.class) {
            @Override
            public void completed(BuddyResult<User> result) {
                if (result != null && result.getIsSuccess()) {
                    GlobalState.getInstance().setAuthenticatedUser(result.getResult());
                }
            }
        });
    }
}
