/*
 * Lets a component hand its OnBackPressedListener to whatever implements back-press handling.
 */
package com.welvofen.privirel.ng.ui;

public interface BackPressDelegate {
    void setOnBackPressedListener(OnBackPressedListener listener);
}
