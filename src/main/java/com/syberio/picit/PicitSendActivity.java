/*
 * Lets the user pick or type a recipient and send the picit bytes and time-to-watch value received
 * through the intent. A send first looks the typed name up in the cached contacts through
 * BackendWrapper, otherwise queries the Buddy /users endpoint, then passes the data to
 * BackendWrapper.transferPicit. Results come back through listeners registered on the
 * BackendWrapper singleton. A successful send to someone not yet a contact first saves that
 * contact, and the contacts-saved listener then closes the screen. The mSendInProgress flag, used
 * on every path, blocks repeated sends and sets whether the send menu item is enabled through
 * invalidateOptionsMenu.
 */
package com.syberio.picit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.models.PagedResult;
import com.buddy.sdk.models.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicitSendActivity extends AppCompatActivity {
	/**
	 * Time-to-watch value read from the "ttw" intent extra, defaulting to 0 when missing, or from
	 * saved state after recreation.
	 */
	private int mTimeToWatch = 0;
	
	/**
	 * Picit bytes from the "picitData" extra; onSaveInstanceState stores them under the same key
	 * so they survive recreation.
	 */
	private byte[] mPicitData = null;
	
	private EditText mEditRecipient;
	
	private Activity mActivity;
	
	private UserContactAdapter mUserContactAdapter;
	
	private UserContactListView mUserContactsListView;
	
	private SharedPreferences mPrefs;
	
	private MaterialDialog mDialog;
	
	/**
	 * Set when a send or a contacts reload starts and cleared on each completion or failure path;
	 * while true, onSendPicit does nothing and the send item is disabled.
	 */
	private boolean mSendInProgress = false;
	
	/**
	 * Recipient of the current send, kept so onPicitSent can decide whether to save it as a new
	 * contact.
	 */
	private String mCurrRecvUserId;
	private String mCurrRecvUsername;
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // initUI runs first because it sets mActivity and the list view, which the listeners
        // registered below use.
        initUI();
        
        try {
        	mPrefs = getSharedPreferences(GlobalState.PREFS_NAME, Context.MODE_PRIVATE);

			// Reached after saveContact at 339, when the recipient was not yet a contact; the list
			// is refreshed only if the save worked, but picits are refetched, success is shown and
			// the screen closes either way.
			BackendWrapper.getInstance().setOnUserContactsSavedListener(new OnUserContactsSaved() {
				@Override
				public void onUserContactsSaved(boolean status, String status_msg) {
					if (status) {
						mUserContactAdapter.notifyDataSetChanged();
					}
					
					// We need to fetch again user picits in order to have an accurate
					// display of the picits.
					//
		            BackendWrapper.getInstance().getUserPicitsInfo(getApplicationContext());
		            
		            // Picit has been successfully sent to the recipient!
		            GlobalState.getInstance().showCustomToast(mActivity, "Your picit has been successfully sent!", 
		            		Toast.LENGTH_SHORT);
		            
		            mSendInProgress = false;
		            invalidateOptionsMenu();
		    		mUserContactsListView.setEnabled(true);
		            mDialog.dismiss();
		            mActivity.finish();
				}
			});
        	
        	BackendWrapper.getInstance().setOnPicitSentListener(new OnPicitSent() {
				@Override
				public void onPicitSent(boolean status, String status_msg) {
					if(status) {
						// For a known contact the send is finished here; for a new recipient,
						// closing is deferred to onUserContactsSaved once the contact is stored.
						if(!BackendWrapper.getInstance().existsContact(mCurrRecvUserId)) {
							BackendWrapper.getInstance().saveContact(mActivity, mCurrRecvUsername, mCurrRecvUserId);
						} else {
							// We need to fetch again user picits in order to have an accurate
							// display of the picits.
							//
				            BackendWrapper.getInstance().getUserPicitsInfo(getApplicationContext());
				            
				            // Picit has been successfully sent to the recipient!
				            GlobalState.getInstance().showCustomToast(mActivity, "Your picit has been successfully sent!", 
				            		Toast.LENGTH_SHORT);
				            
				            mSendInProgress = false;
				            invalidateOptionsMenu();
				            mUserContactsListView.setEnabled(true);
				            mDialog.dismiss();
				            mActivity.finish();
						}
					} else {
						// There was an error processing and uploading the picit!
			            GlobalState.getInstance().showMessage(mActivity, "Error", "An error occured when trying to send your Picit! Please retry." + " Reason: " + status_msg);
			            
						// On failure the activity stays open, and the list, menu and dialog are
						// reset so the user can try again.
						mSendInProgress = false;
			            invalidateOptionsMenu();
			            mUserContactsListView.setEnabled(true);
			            mDialog.dismiss();
					}
				}
			});
            
    		// On first launch the data comes from the intent; after recreation it comes from the
    		// bundle, and contacts are reloaded from the server.
    		if(savedInstanceState == null) {
    			mTimeToWatch = getIntent().getIntExtra("ttw", 0); 
    			mPicitData = getIntent().getByteArrayExtra("picitData");
    		} else {
    			mTimeToWatch = savedInstanceState.getInt("ttw");
    			mPicitData = savedInstanceState.getByteArray("picitData");   	
    			
    			// Disables sending while the user and contacts reload; cleared either in
    			// onUserContactsLoaded or in the authentication-failure branch below.
    			mSendInProgress = true;
    			invalidateOptionsMenu();	
    			
				Buddy.getCurrentUser(new BuddyCallback<User>(User.class) {
					@Override
					public void completed(BuddyResult<User> userBuddyResult) {
						if(userBuddyResult.getIsSuccess()) {
							GlobalState.getInstance().setAuthenticatedUser(userBuddyResult.getResult());
							
				    		// Load user contacts from server
				    		BackendWrapper.getInstance().loadUserContacts(GlobalState.getInstance().getAuthenticatedUser().id);
				    	} else {
				    		mSendInProgress = false;
				            invalidateOptionsMenu();

				            GlobalState.getInstance().showCustomToast(mActivity, "Authentication error; Please restart the application.", 
						            		Toast.LENGTH_SHORT);
				    	}
					}
				});
    		}
        	
    	} catch(Exception ex) {
    		// Any exception during setup is only logged; the activity stays open with whatever
    		// state was already set.
    		ex.printStackTrace();
    	}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.activity_picit_send, menu);
        // The send item is disabled while a send is in progress
        for(int i = 0; i < menu.size(); ++i) {
        	MenuItem itm = menu.getItem(i);
        	// Only the item with id progressBarView is toggled, enabled exactly when no send is in
        	// progress; all other items keep their inflated state.
        	if(itm.getItemId() == R.id.progressBarView) {
        		if(mSendInProgress == false) {
        			itm.setEnabled(true);
        		} else {
        			itm.setEnabled(false);
        		}
        	}
        }

        return true;
	}
    
    /**
     * Called whenever an item in your action bar is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The progressBarView item works as the send button; every selection returns true, even
    	// for items not matched here.
    	if(item.getItemId() == R.id.progressBarView) {
    		onSendPicit();
    	}

        return true;
    }
    

    private void showMessage(String title, String message) {
    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(message);
		dlgAlert.setTitle(title);
		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
    }
    
    private void initUI() {
    	try {
    		setContentView(R.layout.activity_picit_send);
    
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		    setSupportActionBar(toolbar);
    		
		    getSupportActionBar().setTitle("Send to");
		    
		    mEditRecipient = (EditText)findViewById(R.id.userNameInput);
		    mEditRecipient.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {		        
		            boolean handled = false;
		            // Only the keyboard Go action sends; focus moves to the contact list first so
		            // the text field gives it up before the send starts.
		            if (actionId == EditorInfo.IME_ACTION_GO) {
		            	mUserContactsListView.requestFocus();
		            	onSendPicit();
		                handled = true;
		            } 
		            
		            return handled;
		        }
		    });
		    
		    mActivity = this;
	        
	        mUserContactsListView = (UserContactListView)findViewById(R.id.contactsListView);
		    mUserContactAdapter = new UserContactAdapter(mActivity, 
		    		R.layout.contacts_item_row, BackendWrapper.getInstance().getUserContacts());
		    mUserContactsListView.setAdapter(mUserContactAdapter);
		    mUserContactsListView.setEmptyView(findViewById(R.id.emptyContactsList));
		    mUserContactsListView.setFastScrollEnabled(true);
		    mUserContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					// The contact is fetched by the row id cast to int, not by position.
					UserContact contact = (UserContact)mUserContactAdapter.getItem((int)id);
					if(contact != null) {
						// Tapping a contact only fills in the recipient field; sending still needs
						// the menu item or the Go key.
						mEditRecipient.setText(contact.getName());
					}
				}
		    });
		    
		    BackendWrapper.getInstance().setOnUserContactsLoadedListener(new OnUserContactsLoaded() {
				@Override
				public void onUserContactsLoaded(boolean status,
						String error_msg) {		
					// Clears the flag set in onCreate while contacts reload, whether or not
					// loading succeeded.
					mSendInProgress = false;
					invalidateOptionsMenu();
					
					if (status) {
						mUserContactAdapter.notifyDataSetChanged();
					} else {			
						// Failed to load contacts list!
			            GlobalState.getInstance().showCustomToast(mActivity, "Failed to load contacts list.", 
			            		Toast.LENGTH_SHORT);
					}
				}		    	
		    });
    	} catch(Exception ex) { }
    	
    	mUserContactsListView.setFocusable(true);
    	mUserContactsListView.requestFocus();
    }
    
    private void onSendPicit() {  	
    	// Hides the soft keyboard so it does not cover the progress dialog.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
    	// Ignored while a send is running or when the trimmed recipient is empty, so repeated taps
    	// cannot start a second transfer.
    	if(mSendInProgress == false && !mEditRecipient.getText().toString().trim().equals("")) {
        	// With autoDismiss(false) the dialog stays up until a completion or failure path calls
        	// mDialog.dismiss().
        	mDialog = new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.sending_picit))
            .autoDismiss(false)
            .customView(R.layout.setup_profilephoto_view, false)
            .build();
        	
        	ProgressBar progressCircle = (ProgressBar)mDialog.getCustomView().findViewById(R.id.progressCircle);
        	progressCircle.setVisibility(View.VISIBLE);
        
    		try {
    			mUserContactsListView.setEnabled(false);
    	        
    			mSendInProgress = true;
	            mDialog.show();
				
				// First we check if the specified recipient is one of our contacts
        		mCurrRecvUserId = BackendWrapper.getInstance().findIdOfUserContact(mEditRecipient.getText().toString().trim());
        		// The code treats an empty id as "not a contact" and falls back to searching the
        		// server by user name.
        		if(!mCurrRecvUserId.equals("")) {
        			transferPicit(mCurrRecvUserId, mEditRecipient.getText().toString().trim());
        		} else {	
		    		// Recipient is not within contact list, therefore we need to search on server.
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("userName", mEditRecipient.getText().toString().trim());
				    Buddy.get("/users", 
				    	params, new BuddyCallback<PagedResult>(PagedResult.class) {
	                    @Override
	                    public void completed(BuddyResult<PagedResult> pagedBuddyResult) {
		                    if(pagedBuddyResult.getIsSuccess()) {
		                    	List<User> foundUsers = 
		                    			pagedBuddyResult.getResult().convertPageResults(User.class);
		                    	if(foundUsers.size() > 0) {
		                    		// When several users match, the first one is used, and its
		                    		// server-side userName, not the typed text, becomes the
		                    		// recipient name.
		                    		User foundUser = foundUsers.get(0);
		                    		
		                    		mCurrRecvUserId = foundUser.id;
	                        		transferPicit(mCurrRecvUserId, foundUser.userName);
		                    	} else {
		                			// Recipient does not exist in our DB
		                			mSendInProgress = false;
		                			invalidateOptionsMenu();
		                			
		                			mDialog.dismiss();
		                			GlobalState.getInstance().showMessage(mActivity, "Error", "The specified username was not found!");
		                    		mUserContactsListView.setEnabled(true);
		                		}
		                	} else {
		            			// Recipient lookup failed
								mDialog.dismiss();
		            			GlobalState.getInstance().showMessage(mActivity, "Error", "The specified username was not found!");		            			
		            			mSendInProgress = false;
		            			invalidateOptionsMenu();
		            			
		                		mUserContactsListView.setEnabled(true);
		                	}
	                    }
				    });
        		}
    		} catch(Exception ex) { 
    			// Undoes the in-progress state so the user can retry after an unexpected exception
    			// during lookup or transfer.
    			mSendInProgress = false;
    			mDialog.dismiss();
    			
    			invalidateOptionsMenu();
    			mUserContactsListView.setEnabled(true);
    		}
    	}
    }
    
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// Only the bytes and time-to-watch are saved; the recipient fields are not, and onCreate
    	// sets mSendInProgress itself on restore.
    	savedInstanceState.putByteArray("picitData", mPicitData);
    	savedInstanceState.putInt("ttw", mTimeToWatch);
    }
    
    private void transferPicit(String user_id, String user_name) {
    	// The recipient is recorded before calling BackendWrapper, so onPicitSent checks the same
    	// id and saves the same name.
    	mCurrRecvUserId = user_id;
    	mCurrRecvUsername = user_name;
    	
    	BackendWrapper.getInstance().transferPicit(getApplicationContext(),
    		mCurrRecvUserId, mCurrRecvUsername, mTimeToWatch, mPicitData);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
    public void onResume() {
        super.onResume();        
 
        // Each time the screen returns, the current user is fetched again and stored in
        // GlobalState only on success; a null or failed result leaves the stored user unchanged.
        Buddy.getCurrentUser(new BuddyCallback<User>(User.class) {
	        @Override
			public void completed(final BuddyResult<User> userBuddyResult) {			
				if(userBuddyResult != null && userBuddyResult.getIsSuccess()) {
					GlobalState.getInstance().setAuthenticatedUser(userBuddyResult.getResult());
				}
			}
        });
	}
}
