package com.syberio.picit;

/**
 * Listener for the outcome of a user search, with an error message.
 */
public interface OnUserSearchCompleted {
	/**
	 * Method invoked when a user search has completed.
	 */
	public void onUserSearchCompleted(boolean success, String errMsg);
}
