/*
 * Ignores the list passed to apply and emits, as a single item, the list given at construction
 * wrapped in an Optional.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import java.util.Optional

class AllEpisodesEmitter(
    private val allEpisodes: List<*>
) : Function<List<*>, ObservableSource<*>> {
    override fun apply(it: List<*>): ObservableSource<*> {
        return Observable.just(Optional.ofNullable(allEpisodes))
    }
}
