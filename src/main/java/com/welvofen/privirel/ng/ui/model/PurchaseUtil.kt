/*
 * Starts purchases for a Watchable, either as a direct checkout of a zero-price TVOD purchasable
 * or by handing off to the purchase screen. tryFreePurchase chains RxJava steps: pick the
 * purchasable, reset the cart manager taken from the application, create a cart, find its free
 * payment method, buy, then reduce the first cart notification to a Completable. Because the cart
 * manager is reset at the start of each try, overlapping calls work on and clear the same cart
 * manager. showPurchaseDialog only packs the watchable's link, actions and analytics data into the
 * launch intent of PurchaseActivity.
 */
package com.welvofen.privirel.ng.ui.model

import android.content.Context
import android.content.Intent

import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.analytics.Container
import com.welvofen.privirel.ng.ui.model.model.WatchablePurchaseModelInitParams
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity
import com.welvofen.privirel.ui.PrivirelApplication

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Notification
import io.reactivex.rxjava3.core.Observable

import java.util.Optional

import privirel.ng.mediamorph.data.Action
import privirel.ng.mediamorph.data.PaymentMethod
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.Watchable

object PurchaseUtil {
    /**
     * Performs a checkout with the first complete, free TVOD purchasable of the product
     * using the free payment method of the cart.
     *
     * @return A completable that completes if the purchase was successful.
     */
    fun tryFreePurchase(
        watchable: Watchable,
        container: Container?,
        context: Context
    ): Completable {
        // Find the first free purchasable for the product.
        return watchable.getPurchasables()
            ?.flattenAsObservable { purchasables -> purchasables }
            ?.filter { purchasable ->
                purchasable.type === Purchasable.Type.TVOD
                    && !purchasable.isIncomplete
                    && purchasable.priceEurWithVat == 0.0
            }
            ?.firstOrError()
            ?.flatMapObservable { freePurchasable ->

                val cartManager = PrivirelApplication.getInstance().cartManager
                // Reached only for the first match: of an SVOD at 0.0, an incomplete TVOD at 0.0,
                // a TVOD at 2.99 and a complete TVOD at 0.0, only the last passes the filter. With
                // no match, firstOrError fails before this point and the cart manager is not
                // touched. The reset clears any earlier cart, because this same manager instance
                // also serves purchase and listen below.
                cartManager.reset()

                // Built once and passed to both createCart and purchase, so both steps use the
                // same product data.
                val productProperties = AnalyticsHelpers.createProductProperties(watchable)
                val dimensions = AnalyticsHelpers.getDimensions(watchable, container)

                // Everything after cart creation runs inside its flatMapObservable, so a failed
                // cart creation skips the payment lookup and surfaces as the Completable's error.
                cartManager.createCart(
                    context,
                    container,
                    dimensions,
                    freePurchasable.cartCreationRequest,
                    productProperties,
                    freePurchasable,
                    null,
                    false
                ).flatMapObservable { cart ->

                    // Find the paymentMethod from the cart with the free payment type
                    val paymentMethod = cart
                        .supportedPaymentMethods
                        .firstOrNull { paymentMethod ->
                            paymentMethod.paymentType === PaymentMethod.PaymentType.free
                        }

                    // With no free method, this emits an onNext notification holding an empty
                    // Optional, which the final check turns into an error, so purchase is never
                    // called.
                    if (paymentMethod == null) {
                        Observable.just(
                            Notification.createOnNext(Optional.empty()),
                            Notification.createOnComplete()
                        )
                    } else {
                        // Launch the purchase flow.
                        cartManager.purchase(
                            context,
                            container,
                            productProperties,
                            freePurchasable,
                            paymentMethod,
                            "",
                            null
                        )
                        // This branch yields whatever the cart manager's listen stream emits; only
                        // its first notification counts because of the firstOrError that follows.
                        cartManager.listen()
                    }
                }
            }?.firstOrError()
            ?.flatMapCompletable { paymentMethodNotification ->
                if (paymentMethodNotification.isOnNext
                    && (paymentMethodNotification.value as Optional<*>?)?.isPresent == true
                ) {
                    // Success needs the first notification to be onNext carrying a present
                    // Optional; an onError, an onComplete or an empty Optional all end in error.
                    Completable.complete()
                } else {
                    // A bare Throwable carries no message, so callers can tell failure from
                    // success but not the cause; the same kind of error comes back when
                    // getPurchasables gives null, through the elvis at the end of the chain.
                    Completable.error(Throwable())
                }
            }
            ?: Completable.error(Throwable())
    }

    /**
     * Opens the purchase screen for the watchable, offering the CRM products of its action buttons.
     */
    fun showPurchaseDialog(context: Context, watchable: Watchable, actionButtons: List<Action>?, container: Container?) {
        val intent = Intent(context, PurchaseActivity::class.java)
        // Null action buttons are sent as an empty list, and the last two fields are left null.
        intent.putExtra(
            "params", WatchablePurchaseModelInitParams(
                watchable.self.href,
                actionButtons ?: emptyList(),
                AnalyticsHelpers.createProductProperties(watchable),
                AnalyticsHelpers.getDimensions(watchable, container),
                null,
                null
            )
        )
        // Only launches the screen; this method returns before any purchase happens and reports no
        // outcome.
        context.startActivity(intent)
    }
}
