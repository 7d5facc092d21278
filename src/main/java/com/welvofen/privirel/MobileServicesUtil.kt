package com.welvofen.privirel

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.welvofen.privirel.ui.PrivirelApplication

object MobileServicesUtil {
    /**
     * True when Google Play services are installed and usable on this device.
     */
    fun hasMobileServices(): Boolean {
        // Any other result, including one the user could resolve by updating, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(PrivirelApplication.getInstance()) == ConnectionResult.SUCCESS
    }
}
