/*
 * Builds a NotificationChannel from an id, visible name and importance; that class exists only
 * from Android API 26.
 */
package com.welvofen.privirel.ng.model;

import android.app.NotificationChannel;

public abstract class /* synthetic */ AppUtility$$ExternalSyntheticApiModelOutline5 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
