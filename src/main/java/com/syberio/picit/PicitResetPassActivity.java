/*
 * Runs a two-step password reset against the Buddy backend. The first button posts the trimmed
 * username, plus an email subject and body taken from string resources, to /users/password; on
 * success it hides the username row and shows the code and new-password fields. The second button
 * checks that the code and password are filled in and that the password matches its retype. It
 * then sends a PATCH to the same path with the username, code and new password, and closes the
 * activity on success. Both steps read the same username field, and every failure is reported
 * through showMessage.
 */
package com.syberio.picit;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.buddy.sdk.Buddy;
import com.buddy.sdk.BuddyCallback;
import com.buddy.sdk.BuddyResult;
import com.buddy.sdk.models.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity that handles the reset password feature.
 *
 */
public class PicitResetPassActivity extends Activity {
	/**
	 * Used for triggering finish() method.
	 */
	private Activity mActivity;
	
	/**
	 * Text field used for entering username.
	 */
    private EditText mUsername;
    
    /**
     * Button that triggers the sending of the password reset request.
     */
    private Button mReqResetBtn;
    
    /**
     * Text field used for entering password reset code.
     */
    private EditText mResetCode;
    
    /**
     * Text field used for entering new password.
     */
    private EditText mPassword;
    
    /**
     * Text field used for retyping new password (for better reliabily).
     */
    private EditText mRetypePassword;
    
    /**
     * Button which performs the reset action.
     */
    private Button mResetBtn;
    
    /**
     * Handler for progress circle used while sending requests.
     */
    private ProgressBar mProgress;
	
	/**
	 * Method that is called to display a message to the user interface.
	 * @param title The title of the message that will be displayed
	 * @param message The body of the message that will be displayed
	 */
    private void showMessage(String title, String message) {
    	// Builds the dialog on mActivity, so this may only run after onCreate has set that field;
    	// the OK button has no listener and just closes the dialog.
    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mActivity);
		dlgAlert.setMessage(message);
		dlgAlert.setTitle(title);
		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
    }
    
	/**
     * Overridden method that is called at creation time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to run before setContentView below, because Android rejects
        // window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        setContentView(R.layout.activity_picit_resetpass);
        
        // Kept so the anonymous listeners and Buddy callbacks below can reach the activity for
        // dialogs and finish().
        mActivity = this;
        
        mUsername = (EditText)findViewById(R.id.editUsername);
        mReqResetBtn = (Button)findViewById(R.id.reqResetBtn);
        mResetCode = (EditText)findViewById(R.id.editPasscode);
        mPassword = (EditText)findViewById(R.id.editPassword); 
        mRetypePassword = (EditText)findViewById(R.id.retypePassword);
        mResetBtn = (Button)findViewById(R.id.resetBtn);
        mProgress = (ProgressBar)findViewById(R.id.progressBar);
        
        mReqResetBtn.setOnClickListener(new View.OnClickListener() {   

			@Override
			public void onClick(View view) {
				
				// The text is trimmed before the check, so a username of only spaces counts as
				// empty and shows the empty-field message instead of sending a request.
				if(!mUsername.getText().toString().trim().isEmpty()) {
					// The progress circle is shown before the asynchronous post and hidden at the
					// start of the callback, on both the success and the failure branch.
					mProgress.setVisibility(View.VISIBLE);
					
					Map<String, Object> passwordResetJson = new HashMap<String, Object>();
					passwordResetJson.put("userName", 
							mUsername.getText().toString().trim());
					passwordResetJson.put("subject", 
							getApplicationContext().getResources().getString(R.string.reset_pass_email_subject));
					passwordResetJson.put("body", 
							getApplicationContext().getResources().getString(R.string.reset_pass_email_body));
					
					// The map is sent as the request body; the callback is typed to Boolean, but
					// only getIsSuccess and getErrorMessage are read.
					Buddy.post("/users/password", passwordResetJson, new BuddyCallback<Boolean>(Boolean.class) {
			            @Override
						public void completed(final BuddyResult<Boolean> result) {
							mProgress.setVisibility(View.GONE);
			            	if(result.getIsSuccess()) {
			            		// These visibility swaps move the screen to step two; the username
			            		// field is hidden but not cleared, so the reset request at 160
			            		// still reads its text.
			            		mUsername.setVisibility(View.GONE);
			            		mReqResetBtn.setVisibility(View.GONE);
			            		mResetCode.setVisibility(View.VISIBLE);
			            		mPassword.setVisibility(View.VISIBLE); 
			            		mRetypePassword.setVisibility(View.VISIBLE);
			            		mResetBtn.setVisibility(View.VISIBLE);
			            		
				                showMessage(getApplicationContext().getResources().getString(R.string.reset_pass_req_success),
				                		getApplicationContext().getResources().getString(R.string.reset_pass_instructions));
			            	} else {
			            		showMessage(getApplicationContext().getResources().getString(R.string.reset_pass_req_fail),
			            				result.getErrorMessage());
			            	}
						}
			        });
				} else {
					showMessage(getApplicationContext().getResources().getString(R.string.reset_pass_req_fail),
		            		getApplicationContext().getResources().getString(R.string.reset_pass_username_field_empty));
				}
			}
        	
        });
        
        mResetBtn.setOnClickListener(new View.OnClickListener() {   

			@Override
			public void onClick(View view) {
				
				if(!mResetCode.getText().toString().trim().isEmpty()) {
					if(!mPassword.getText().toString().trim().isEmpty()) {
						// Only the first password is trimmed before comparing, so typing "abc " in
						// both fields compares "abc" with "abc " and reports a mismatch.
						if(mPassword.getText().toString().trim().equals(mRetypePassword.getText().toString())) {
							mProgress.setVisibility(View.VISIBLE);
							
							Map<String, Object> passwordResetJson = new HashMap<String, Object>();
							passwordResetJson.put("userName", 
									mUsername.getText().toString().trim());
							passwordResetJson.put("resetCode", 
									mResetCode.getText().toString().trim());
							// The trimmed password is what gets sent, the same value used on the
							// trimmed side of the comparison.
							passwordResetJson.put("newPassword", 
									mPassword.getText().toString().trim());
						
					        Buddy.patch("/users/password", passwordResetJson, new BuddyCallback<Boolean>(Boolean.class) {
					            @Override
								public void completed(final BuddyResult<Boolean> result) {
									mProgress.setVisibility(View.GONE);
					            	if(result.getIsSuccess()) {
					            		Toast toast = Toast.makeText(getApplicationContext(), 
					            				getApplicationContext().getResources().getString(R.string.reset_pass_success),
					            				Toast.LENGTH_SHORT);
					            		toast.show();
					            		
					            		// The activity closes only on success; on failure all
					            		// fields keep their text so the user can correct them and
					            		// retry.
					            		mActivity.finish();
					            	} else {
					            		showMessage(getApplicationContext().getResources().getString(R.string.reset_pass_fail),
					            				result.getErrorMessage());
					            	}
								}
					        });
						} else {
							showMessage(getApplicationContext().getResources().getString(R.string.reset_pass_fail),
									getApplicationContext().getResources().getString(R.string.reset_pass_password_not_match));
						}
					} else {
						showMessage(getApplicationContext().getResources().getString(R.string.reset_pass_fail),
								getApplicationContext().getResources().getString(R.string.reset_pass_password_field_empty));
					}
				} else {
					showMessage(getApplicationContext().getResources().getString(R.string.reset_pass_fail),
							getApplicationContext().getResources().getString(R.string.reset_pass_code_field_empty));
				}
			}
        	
        });	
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
