/*
 * Offers an update-check interface whose methods all do nothing, ignores its constructor
 * arguments, and claims no request code.
 */
package com.welvofen.privirel

import android.app.Activity
import android.os.Bundle

class UpdateManager(activity: Activity, savedInstanceState: Bundle?) {

    fun checkForUpdates(isChecked: Boolean) {
    }

    fun stop() {
    }

    fun canHandleResultForRequest(requestCode: Int): Boolean = false

    fun handleResultForRequest(requestCode: Int, resultCode: Int) {
    }

    fun saveState(bundle: Bundle?) {
    }
}
