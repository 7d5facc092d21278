package com.welvofen.privirel.analytics.data

/**
 * Every field is nullable and maps to its own privirel_content_* bundle key.
 */
data class PrivirelContent(
    val type: String?,
    val name: String?,
    val id: String?,
    val subType: String?,
    val state: String?,
    val source: String?,
    val externalId: String?,
)
