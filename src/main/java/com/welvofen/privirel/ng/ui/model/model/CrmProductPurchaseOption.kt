/*
 * Adapts a CRM product and one of its payment options to the PurchaseOption interface, so it can
 * sit beside purchasable offers in a purchase list. Text fields come from the product. The option
 * is always treated as a subscription with a fixed low sort priority. Its cart request, price and
 * option label all come from the chosen payment option.
 */
package com.welvofen.privirel.ng.ui.model.model

import android.content.Context

import com.welvofen.privirel.R

import privirel.ng.data.Coupon
import privirel.ng.mediamorph.data.CartCreationRequest
import privirel.ng.mediamorph.data.CrmProduct
import privirel.ng.mediamorph.data.Quality
import privirel.ng.mediamorph.data.ServiceProduct

/**
 * Two instances are equal when both the product and the payment option match, and hashCode uses
 * the same pair.
 */
class CrmProductPurchaseOption(
    private val product: CrmProduct,
    override val paymentOption: CrmProduct.PaymentOption
) : PurchaseOption {
    override val entertainmentService: String?
        get() = product.entertainmentService

    override val description: String?
        get() = product.description

    override val terms: String?
        get() = product.terms

    override val actionTitle: String?
        get() = null

    override val name: String?
        get() = product.name

    override fun getOptionText(context: Context): String {
        // The price is divided by 100 for display, so a price of 499 becomes 4.99f before it is
        // formatted.
        val priceInEuros = paymentOption.price / 100.0f
        val euroText = context.resources.getString(R.string.euro_cent_template, priceInEuros)
        // One-off payments show a plain euro sign, monthly ones the price unit resource
        val periodUnit =
            (if (!paymentOption.isMonthlyPayment) "€" else null) ?: context.resources.getString(R.string.price_unit)

        // The order label, discount description, euro text and unit are joined with spaces. trim
        // only removes outer spaces, so a missing discount leaves two spaces between the label and
        // the amount.
        return (context.getString(R.string.product_order) + " " + (paymentOption.discount?.description
            ?: "") + " " + euroText + " " + periodUnit).trim()
    }

    /**
     * The same payment option is sent into the cart request, with the other two arguments passed
     * as null.
     */
    override val cartCreationRequest: CartCreationRequest
        get() = product.getCartCreationRequest(paymentOption, null, null)

    override val isTvod: Boolean
        get() = false

    override val isEst: Boolean
        get() = false

    override val isSvod: Boolean
        get() = true

    /**
     * A fixed value of 99, so wherever options are sorted by this number, CRM options order after
     * purchasables whose priority is a small type ordinal.
     */
    override val sortPriority: Int
        get() = 99

    override val quality: Quality?
        get() = null

    override val serviceProduct: ServiceProduct
        get() = product

    override fun priceEurWithVat(): Double {
        // This returns the stored price without the division by 100 used in getOptionText, so 499
        // gives 499.0.
        return paymentOption.price.toDouble()
    }

    override val coupon: Coupon?
        get() = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CrmProductPurchaseOption) return false

        if (product != other.product) return false
        if (paymentOption != other.paymentOption) return false

        return true
    }

    override fun hashCode(): Int {
        var result = product.hashCode()
        result = 31 * result + paymentOption.hashCode()
        return result
    }

    override fun toString(): String {
        return "CrmProductPurchaseOption(product=$product, paymentOption=$paymentOption)"
    }

}
