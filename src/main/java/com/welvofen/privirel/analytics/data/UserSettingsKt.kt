/*
 * Adds user settings to a Bundle, writing privirel_platform even when null and the user id and
 * group only when non-null.
 */
@file:JvmName("UserSettingsKt")

package com.welvofen.privirel.analytics.data

import android.os.Bundle

fun Bundle.put(userSettings: UserSettings) {
    putString("privirel_platform", userSettings.privirelPlatform)

    userSettings.privirelUserId?.also {
        putString("privirel_user_id", it)
    }

    userSettings.userGroup?.also {
        putString("user_group", it)
    }
}
