/*
 * Callback telling whether loading user picit info succeeded, plus an error message.
 */
package com.syberio.picit;

public interface OnUserPicitInfoLoaded {
	
	public void onUserPicitInfoLoaded(boolean success, String errMsg);
}
