/*
 * User fields attached to events, each defaulting to null.
 */
package com.welvofen.privirel.analytics.data

data class UserSettings(
    val privirelPlatform: String? = null,
    val privirelUserId: String? = null,
    val userGroup: String? = null,
)
