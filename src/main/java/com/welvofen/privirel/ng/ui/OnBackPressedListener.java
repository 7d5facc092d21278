package com.welvofen.privirel.ng.ui;

/**
 * Return true when the back press was handled. byHomeButton tells the action bar home button apart
 * from the system back key.
 */
public interface OnBackPressedListener {
	// true if handled
	boolean onBackPressed(boolean byHomeButton);
}
