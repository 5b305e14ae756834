/*
 * Application subclass that initializes the Adobe Creative SDK foundation at startup and supplies
 * the client credentials the Aviary editor asks for through IAviaryClientCredentials. It also
 * keeps the application context in a static field, so code without a context can fetch it through
 * getContext.
 */
package com.syberio.picit;

import android.app.Application;
import android.content.Context;

import com.adobe.creativesdk.aviary.IAviaryClientCredentials;
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;

public class SybeRio extends Application implements IAviaryClientCredentials {
    private static final String CREATIVE_SDK_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CREATIVE_SDK_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static Context mContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		AdobeCSDKFoundation.initializeCSDKFoundation(mContext);

	}

    @Override
    public String getClientID() {
        return CREATIVE_SDK_CLIENT_ID;
    }

    @Override
    public String getClientSecret() {
        return CREATIVE_SDK_CLIENT_SECRET;
    }

    @Override
    public String getBillingKey() {
        return "";
    }
	
	public static Context getContext() {
		// Null until onCreate has run.
		return mContext;
	}
}
