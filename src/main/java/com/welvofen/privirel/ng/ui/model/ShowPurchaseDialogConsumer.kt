/*
 * When an Optional of action buttons arrives, this opens PurchaseActivity for a watchable. The
 * Intent carries a WatchablePurchaseModelInitParams under the "params" extra. It is filled with
 * the watchable's self link, the actions, and analytics product properties and dimensions worked
 * out from the watchable and the model's container. The receiving screen must read the extra with
 * the same key.
 */
package com.welvofen.privirel.ng.ui.model

import android.content.Context
import android.content.Intent

import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.ui.model.model.WatchablePurchaseModelInitParams
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity

import io.reactivex.rxjava3.functions.Consumer

import java.util.Optional

import privirel.ng.mediamorph.data.Action
import privirel.ng.mediamorph.data.Watchable

internal class ShowPurchaseDialogConsumer(
    private val context: Context,
    private val watchable: Watchable,
    private val model: WatchableDetailsModel
) : Consumer<Optional<Any>> {
    @Throws(Throwable::class)
    override fun accept(actionButtons: Optional<Any>) {
        val intent = Intent(context, PurchaseActivity::class.java)

        // An empty Optional becomes an empty action list. A present value is cast to List<Action>,
        // so a value that is not a List throws here.
        intent.putExtra(
            "params", WatchablePurchaseModelInitParams(
                watchable.self.href,
                actionButtons.orElse(emptyList<Action>()) as List<Action>,
                AnalyticsHelpers.createProductProperties(watchable),
                AnalyticsHelpers.getDimensions(watchable, model.container),
                null,
                null
            )
        )
        context.startActivity(intent)
    }
}
