/*
 * Turns an optional Episodes object into its fetched data stream, with each emission wrapped in an
 * Optional by FetchedEpisodesWrapper.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import java.util.Optional
import privirel.ng.mediamorph.data.Episodes

object EpisodesFetcher : Function<Optional<*>, ObservableSource<*>> {
    override fun apply(episodes: Optional<*>): ObservableSource<*> {
        // Absent episodes give one empty Optional instead of an empty stream.
        return (episodes.orElse(null) as Episodes?)?.fetchAndObserveData()?.map(FetchedEpisodesWrapper)
            ?: Observable.just(Optional.empty<Any?>())
    }
}
