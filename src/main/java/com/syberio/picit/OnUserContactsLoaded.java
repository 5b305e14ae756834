/*
 * Callback telling whether loading user contacts succeeded, plus an error message.
 */
package com.syberio.picit;

public interface OnUserContactsLoaded {
	
	public void onUserContactsLoaded(boolean success, String errMsg);
}
