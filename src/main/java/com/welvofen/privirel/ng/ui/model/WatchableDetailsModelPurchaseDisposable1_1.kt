/*
 * Passes an Optional only when it holds a Watchable whose video has a preferred play link with
 * play details; empty Optionals fail.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Predicate
import java.util.Optional
import privirel.ng.mediamorph.data.Watchable

object WatchableDetailsModelPurchaseDisposable1_1 : Predicate<Optional<*>> {
    override fun test(it: Optional<*>): Boolean {
        return (it.orElse(null) as Watchable?)?.takeIf { watchable ->
            watchable.video?.preferredPlayLink?.videoPlayDetails != null
        } != null
    }

}
