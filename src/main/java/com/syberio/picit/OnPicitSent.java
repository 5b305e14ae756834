package com.syberio.picit;

/**
 * Listener for the outcome of sending a picit, with an error message.
 */
public interface OnPicitSent {
	/**
	 * Method invoked when sending a picit has completed.
	 */
	public void onPicitSent(boolean success, String errMsg);
}
