/*
 * Callback telling whether saving user contacts succeeded, plus an error message.
 */
package com.syberio.picit;

public interface OnUserContactsSaved {

	public void onUserContactsSaved(boolean success, String errMsg);
}
