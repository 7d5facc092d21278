/*
 * Carries the id of a purchased item, which may be null.
 */
package com.welvofen.privirel.ng.ui.purchase

data class PurchaseCompletedEvent(
    val purchasedItemId: String?
)
