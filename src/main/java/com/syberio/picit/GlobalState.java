/*
 * Holds app-wide state behind a lazily created singleton: the signed-in Buddy user, the currently
 * selected picit and a map from user id to profile URL. It also offers helpers for alert dialogs
 * and top-of-screen toasts, a version string, a device check and the creation of uniquely named
 * image files. The constructor is private, so callers reach the state through getInstance, and the
 * user accessors also route through it.
 */
package com.syberio.picit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.buddy.sdk.models.User;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class GlobalState {
	
	/**
	 * Distinct codes from 100 to 103, so any two can be told apart when compared.
	 */
	public static final int VIEW_PICIT_ACTIVITY = 100;
	public static final int SELECT_PICIT_ACTIVITY = 101;
	public static final int EDIT_PICIT_ACTIVITY = 102;
	public static final int REQUEST_IMAGE_CAPTURE = 103;

	public static final String PREFS_NAME = "PicitSettings";

	public String getVersion(Context ctx)
	{
		// Stays empty when the package manager cannot find this app's own package, so the method
		// then returns an empty string instead of throwing.
		String version = "";
	
		try { 
			String platform;

			if(isKindleFire())
				platform = " (Kindle Fire)";
			else
				platform = " (Android)";

		    PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		    // The suffix from isKindleFire is appended, so for versionName X the result is "X
		    // (Android)" on a device that fails the check.
		    version = pInfo.versionName + platform;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}

	public boolean isKindleFire()
	{
		// True only when the manufacturer matches exactly and the model is either the exact name
		// checked or any model starting with "KF".
		return(Build.MANUFACTURER.equals("Amazon") &&
		(Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));		
	}
	
	private static GlobalState mInstance = null;
	
	private static HashMap<String, String> mUserToProfileUrl;
	
	private User mAuthenticatedUser;
	private PicitInfo selPicit;
	
	private GlobalState()
	{
		mUserToProfileUrl = new HashMap<String, String>();
	}
	
	public void setAuthenticatedUser(User user)
	{
		// Both the write here and the read in getAuthenticatedUser go through getInstance, so they
		// always target the singleton.
		GlobalState.getInstance().mAuthenticatedUser = user;
	}
	
	public User getAuthenticatedUser()
	{
		return GlobalState.getInstance().mAuthenticatedUser;
	}
	
	public void showMessage(Context ctx, String title, String message)
	{
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ctx);
		dlgAlert.setMessage(message);
		dlgAlert.setTitle(title);
		// A null listener on the OK button means the button only dismisses the dialog; the
		// cancelable flag lets the back key dismiss it as well.
		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
	
	public String getUserToProfileURLMapping(String userId)
	{
		// An unknown id gives an empty string; a known id gives whatever URL was last stored for
		// it.
		return ((mUserToProfileUrl.containsKey(userId)) ? mUserToProfileUrl.get(userId) : "");
	}
	
	public void setUserToProfileURLMapping(String userId, String url)
	{
		// Storing again for the same user id overwrites the earlier URL.
		mUserToProfileUrl.put(userId, url);
	}

	public void showCustomToast(Activity activity, String toastMessage, int toastDuration)
	{
		if(activity != null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			// The custom_toast_root view is looked up in the activity and used as the inflation
			// parent.
			View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup)activity.findViewById(R.id.custom_toast_root));

			if(layout != null)
			{
				// set the text in the view
				TextView toastMessageView = (TextView) layout.findViewById(R.id.toastTextView);
				if(toastMessageView != null)
					toastMessageView.setText(toastMessage);

				Toast toast = new Toast(activity);
				// Shown at the top edge with no offset, for the duration the caller passes.
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.setDuration(toastDuration);
				toast.setView(layout);
				toast.show();
			}
		}
	}

	public File createImageFile(File storageDir) throws IOException 
	{
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "Picit_" + timeStamp + "_";
	    // A null storageDir falls back to the shared public Pictures directory; the call throws
	    // IOException if the file cannot be created.
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        ((storageDir == null) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : storageDir)
	    );

	    return image;
	}
	
	/**
	 * The selected picit is held only in memory and is null until set.
	 */
	public void setSelPicit(PicitInfo pInfo)
	{
		this.selPicit = pInfo;
	}

	public PicitInfo getSelPicit()
	{
		return this.selPicit;
	}
	
	public static GlobalState getInstance()
	{
		// Created on the first call, and the same instance is returned on every later one.
		if(mInstance == null)
			mInstance = new GlobalState();

		return mInstance;
	}
}
