/*
 * An empty abstract class with no members, so it cannot be instantiated.
 */
package com.welvofen.privirel.ng.model;

public abstract class /* synthetic */ AppUtility$$ExternalSyntheticApiModelOutline3 {
}
