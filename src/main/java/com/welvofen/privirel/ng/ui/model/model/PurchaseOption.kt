/*
 * Describes one way to buy or rent an item as the UI reads it: its texts, euro price with VAT,
 * coupon, products, quality, terms and the request that opens a cart.
 */
package com.welvofen.privirel.ng.ui.model.model

import android.content.Context

import java.io.Serializable

import privirel.ng.data.Coupon
import privirel.ng.mediamorph.data.CartCreationRequest
import privirel.ng.mediamorph.data.CrmProduct
import privirel.ng.mediamorph.data.Quality
import privirel.ng.mediamorph.data.ServiceProduct

/**
 * Extends Serializable, so an option can be put into an Intent or Bundle as a single value.
 */
interface PurchaseOption : Serializable {

    val name: String?

    val description: String?

    fun getOptionText(context: Context): String

    fun priceEurWithVat(): Double

    val coupon: Coupon?

    val serviceProduct: ServiceProduct

    val paymentOption: CrmProduct.PaymentOption?

    val entertainmentService: String?

    val isEst: Boolean

    val isTvod: Boolean

    val actionTitle: String?

    val cartCreationRequest: CartCreationRequest

    val quality: Quality?

    val terms: String?

    val sortPriority: Int

    /**
     * Subscription video on demand.
     */
    val isSvod: Boolean
}
