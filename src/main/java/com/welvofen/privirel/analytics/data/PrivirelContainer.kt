/*
 * Holds the container type, name and id, each of which may be null.
 */
package com.welvofen.privirel.analytics.data

data class PrivirelContainer(
    val type: String?,
    val name: String?,
    val id: String?,
)
