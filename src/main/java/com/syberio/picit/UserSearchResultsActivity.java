/*
 * Shows the user search results held by BackendWrapper in a vertical list and lets the user add
 * one of them to their contacts. A long press stores the item position and starts a contextual
 * action mode, whose add item opens a confirm dialog. Confirming checks for an existing contact
 * and then starts saveContact, with a progress item shown in the toolbar. The save outcome arrives
 * through the listener registered in onCreate, which clears the in-progress flag, rebuilds the
 * menu and shows a message. mItemPos and mAddContactInProgress are the state shared by the list
 * callback, action mode, dialog and menu, and each resume refreshes the authenticated user from
 * Buddy.
 */
package com.syberio.picit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.models.User;

public class UserSearchResultsActivity extends AppCompatActivity {

    private Activity mActivity;
    private RecyclerView mResultsListView;
    private UserSearchResultAdapter mResultsAdapter;
    private ActionMode mActionMode = null;
    /**
     * Position of the long-pressed result; defaults to 0 and is only assigned by a long press,
     * then read by both the action mode and the dialog's Ok handler.
     */
    private int mItemPos;
    /**
     * Controls whether the toolbar progress item is visible; set when a save starts and cleared by
     * the saved listener or by the dialog's exception handler.
     */
    private boolean mAddContactInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        setContentView(R.layout.activity_picit_usersearchresults);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("Search results");

        mResultsListView = (RecyclerView)findViewById(R.id.resultsListView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mResultsListView.setLayoutManager( layoutManager );
        // The adapter shows the same list that the action mode and dialog index with mItemPos, so
        // a position matches the pressed item only while that list is unchanged between the press
        // and the confirm.
        mResultsAdapter = new UserSearchResultAdapter( BackendWrapper.getInstance().getUserSearchResults(), new UserSearchResultAdapter.ViewHolder.IMyViewHolderClicks() {
            public void onUserClick(View caller, int currPos) {
                // Do nothing
            }

            public void onUserLongClick(View caller, int currPos) {
                // While a mode is open, further long presses neither start another mode nor change
                // mItemPos; onDestroyActionMode resets this to null.
                if (mActionMode == null) {
                    mItemPos = currPos;
                    // Start the CAB using mActionModeCallback
                    mActionMode = mActivity.startActionMode(mActionModeCallback);
                }
            }
        });
        mResultsListView.setAdapter(mResultsAdapter);

        // Registered on the shared BackendWrapper instance, so messages are shown against this
        // activity.
        BackendWrapper.getInstance().setOnUserContactsSavedListener( new OnUserContactsSaved() {
            public void onUserContactsSaved(boolean status, String errorMessage) {
                mAddContactInProgress = false;
                // Rebuilds the options menu so the progress item picks up the cleared flag and
                // hides.
                invalidateOptionsMenu();

                if (status) {
                    GlobalState.getInstance().showMessage(mActivity, "Success", "The contact has been added to your contacts list.");
                }
                else {
                    GlobalState.getInstance().showMessage(mActivity, "Error", "An error occured when attempting to add contact. " + errorMessage);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activiyt_picit_search_users_results, menu);

        for (int i=0; i<menu.size(); i++) {
            MenuItem itm = menu.getItem(i);
            if (itm.getItemId() == R.id.progressBarView) {
                // Visibility comes from the flag at inflation time, which is why every change to
                // the flag is followed by invalidateOptionsMenu.
                itm.setVisible(mAddContactInProgress);
                itm.setActionView(R.layout.actionbar_progressbar);
                itm.expandActionView();
            }
        }

        return true;
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.user_results_ctx_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.add_to_contacts:
                    if (mItemPos >= 0) {
                        UserContact contact = BackendWrapper.getInstance().getUserSearchResults().get(mItemPos);
                        showConfirmDialog("This will add the user '" + contact.getName() + "' to your contacts list.");
                    }
                    // The mode is finished as soon as the dialog is shown; mItemPos stays set, so
                    // the Ok handler still finds the same contact.
                    mActionMode.finish();
                    handled = true;
                    break;
            }
            // Any other item id returns false, leaving it unhandled.
            return handled;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
        }
    };

    private void showConfirmDialog(String message) {
        Dialog d = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Confirm Add Contact")
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mItemPos >= 0) {
                            try {
                                UserContact contact = BackendWrapper.getInstance().getUserSearchResults().get(mItemPos);
                                // If a contact with this id already exists, no save starts and the
                                // flag is left false.
                                if (!BackendWrapper.getInstance().existsContact(contact.getId())) {
                                    mAddContactInProgress = true;
                                    invalidateOptionsMenu();

                                    // The flag stays true until the saved listener from onCreate
                                    // or the catch below clears it.
                                    BackendWrapper.getInstance().saveContact(mActivity, contact.getName(), contact.getId());
                                }
                                else {
                                    GlobalState.getInstance().showMessage(mActivity, "Error", "Specified contact already exists in your contacts list.");
                                }
                            }
                            catch (Exception ex) {
                                // Catches any failure from the list lookup, existsContact or
                                // saveContact; resetting the flag and menu hides the spinner if it
                                // was already shown.
                                mAddContactInProgress = false;
                                invalidateOptionsMenu();

                                GlobalState.getInstance().showMessage(mActivity, "Error", "An error occured when attempting to add contact.");
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        d.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the authenticated user.
        Buddy.getCurrentUser(new BuddyCallback<User>(User.class) {
            @Override
            public void completed(BuddyResult<User> userBuddyResult) {
                // Only a non-null, successful result replaces the stored user; a failed refresh
                // keeps the previous one.
                if (userBuddyResult != null && userBuddyResult.getIsSuccess())
                    GlobalState.getInstance().setAuthenticatedUser(userBuddyResult.getResult());
            }
        });
    }
}
