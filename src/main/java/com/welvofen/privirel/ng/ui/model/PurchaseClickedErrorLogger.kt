/*
 * RxJava error consumer that logs, at error level and under the watchable details model's tag,
 * that a watchable could not be offered for purchase.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Consumer

import privirel.model.Utility

internal object PurchaseClickedErrorLogger : Consumer<Throwable> {
    @Throws(Throwable::class)
    override fun accept(error: Throwable) {
        Utility.Log.e(WatchableDetailsModel.TAG, "Watchable not available to purchase", error)
    }
}
