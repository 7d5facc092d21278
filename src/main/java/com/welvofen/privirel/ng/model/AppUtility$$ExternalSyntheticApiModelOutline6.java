/*
 * Holds one static method that takes no arguments and does nothing.
 */
package com.welvofen.privirel.ng.model;

public abstract class /* synthetic */ AppUtility$$ExternalSyntheticApiModelOutline6 {
    public static /* synthetic */ void m() {
    }
}
