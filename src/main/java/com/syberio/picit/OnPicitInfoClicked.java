package com.syberio.picit;

/**
 * Listener given the PicitInfo whose info icon was clicked.
 */
public interface OnPicitInfoClicked {
	/**
	 * There was a click event on the picit info icon.
	 */
	public void OnPicitInfoClicked(PicitInfo sel);
}
