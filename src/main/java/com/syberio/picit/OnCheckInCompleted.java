/*
 * Callback for reporting whether a check-in succeeded, with an error message.
 */
package com.syberio.picit;

public interface OnCheckInCompleted {

	public void onCheckInCompleted(boolean success, String errMsg);
}
