/*
 * Serializable base class for purchase-flow start parameters, so a subclass instance can be put
 * into an Intent extra. Every parameter has a default, which lets a subclass pass only what its
 * flow needs.
 */
package com.welvofen.privirel.ng.ui.model.model

import com.welvofen.privirel.ng.analytics.ProductProperties

import java.io.Serializable

abstract class PurchaseModelInitParams(
    val watchableUrl: String? = null,
    val crmProductOptions: List<Pair<Int, Int?>> = emptyList(),
    val skipSelection: Boolean = false,
    val analyticsProductProperties: ProductProperties? = null,
    val paymentDimensions: Map<String, String>? = null,
    val watchableOnlineUrl: String? = null,
    background: PurchaseDialogBackground? = null
) : Serializable {
    /**
     * This always returns null, whatever background was given to the constructor.
     */
    val backgroundImage: PurchaseDialogBackground?
        get() = null
}
