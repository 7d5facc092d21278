/*
 * An empty abstract class with no fields or methods, so it cannot be instantiated.
 */
package com.welvofen.privirel.ng.model;

public abstract class ApplicationSettings {
}
