/*
 * Adapts a Purchasable offer, plus an optional coupon and fallback name, to the PurchaseOption
 * interface. Most properties read straight through to the purchasable. The type flags and sort
 * priority come from its Type enum. An entertainment service marks the option as a subscription.
 * getOptionText builds the label shown for the option, with a coupon taking precedence over
 * everything else. Equality covers all three constructor values.
 */
package com.welvofen.privirel.ng.ui.model.model

import android.content.Context

import com.welvofen.privirel.R
import com.welvofen.privirel.ng.ui.vod.VodUtil

import privirel.model.Utility
import privirel.ng.data.Coupon
import privirel.ng.mediamorph.data.CartCreationRequest
import privirel.ng.mediamorph.data.CrmProduct
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.Quality
import privirel.ng.mediamorph.data.ServiceProduct

class PurchaseablePurchaseOption(
    private val purchaseable: Purchasable,
    override val coupon: Coupon? = null,
    private val fallbackName: String?
) :
    PurchaseOption {
    override val entertainmentService: String?
        get() = purchaseable.entertainmentService

    override val description: String?
        get() = purchaseable.description

    override val terms: String?
        get() = purchaseable.terms

    override val actionTitle: String?
        get() = purchaseable.actionTitle

    /**
     * The fallback name is used only when the purchasable has no name of its own.
     */
    override val name: String?
        get() = purchaseable.name ?: fallbackName


    /**
     * Branches are checked in order: coupon first, then a missing service, then a missing action
     * title, else the title alone.
     */
    override fun getOptionText(context: Context): String {
        return when {
            // With a coupon, the rental template is filled with the action title, the coupon price
            // converted by VodUtil, and the rental hours.
            coupon != null -> context.getString(
                R.string.rental_options_coupon,
                this.purchaseable.actionTitle,
                VodUtil.convertDoubleToPrice(coupon.price.toDouble()),
                this.purchaseable.rentalTimeHours
            )
            // With no entertainment service, the label is title, quality and subtitle joined by
            // spaces. A null quality or subtitle becomes empty text, which leaves trailing spaces.
            Utility.isEmpty(purchaseable.entertainmentService) -> {
                purchaseable.actionTitle + ' '.toString() + (purchaseable.quality ?: "") + ' '.toString() + (purchaseable.actionSubTitle
                    ?: "")
            }
            Utility.isEmpty(purchaseable.actionTitle) -> context.getString(R.string.product_order)
            else -> purchaseable.actionTitle
        }

    }

    override val cartCreationRequest: CartCreationRequest
        get() = purchaseable.cartCreationRequest

    override val isTvod: Boolean
        get() {
            return purchaseable.type == Purchasable.Type.TVOD
        }

    override val isEst: Boolean
        get() {
            return purchaseable.type == Purchasable.Type.EST
        }

    override val isSvod: Boolean
        get() {
            // An option counts as a subscription when it names an entertainment service, even if
            // its type is not SVOD, so both isSvod and isTvod can be true at once.
            return !Utility.isEmpty(purchaseable.entertainmentService) || purchaseable.type == Purchasable.Type.SVOD
        }

    override fun priceEurWithVat(): Double {
        return purchaseable.priceEurWithVat.toDouble()
    }

    override val sortPriority: Int
        get() {
            // The position of the type in its enum's declaration order, so reordering
            // Purchasable.Type changes how options sort.
            return purchaseable.type.ordinal
        }

    override val quality: Quality?
        get() {
            return purchaseable.quality
        }

    override val serviceProduct: ServiceProduct
        get() {
            return purchaseable
        }

    override val paymentOption: CrmProduct.PaymentOption?
        get() {
            // Purchasables carry no CRM payment option.
            return null
        }

    /**
     * fallbackName takes part in equality, so two options with the same purchasable and coupon but
     * different fallbacks are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PurchaseablePurchaseOption) return false

        if (purchaseable != other.purchaseable) return false
        if (coupon != other.coupon) return false
        if (fallbackName != other.fallbackName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = purchaseable.hashCode()
        result = 31 * result + (coupon?.hashCode() ?: 0)
        result = 31 * result + (fallbackName?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PurchaseablePurchaseOption(purchaseable=$purchaseable, coupon=$coupon, fallbackName=$fallbackName)"
    }
}
