package com.welvofen.privirel.ng.ui.login;

/**
 * Implemented by screens of the login activity that take part in back navigation.
 */
public interface BackNavigationSupport {
    /**
     * Returning false keeps the user on the screen: back is ignored.
     */
    boolean isBackNavigationAllowed();

    /**
     * Returns true when the screen consumed the back press itself; false lets the activity go
     * back to the previous screen.
     */
    boolean handleBackNavigation();
}
