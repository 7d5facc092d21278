/*
 * Turns an optional AsyncResource into a stream of its values, each wrapped in a present Optional
 * by OptionalWrapper.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import java.util.Optional
import privirel.ng.hal.AsyncResource

object AsyncResourceObjectFetcher : Function<Optional<*>, ObservableSource<*>> {
    override fun apply(resource: Optional<*>): ObservableSource<*> {
        // An empty input emits one empty Optional rather than completing with no items.
        return resource.orElse(null)?.let { asyncResource ->
            (asyncResource as AsyncResource<Any>).map(OptionalWrapper).toObservable()
        } ?: Observable.just(Optional.empty<Any>())
    }
}
