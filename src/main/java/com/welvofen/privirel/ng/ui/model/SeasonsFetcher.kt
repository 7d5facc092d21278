/*
 * Turns an optional Seasons object into a stream of the first elements of its fetched pairs
 * through FetchedSeasonsUnwrapper, and logs each input at verbose level.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import java.util.Optional
import privirel.model.Utility
import privirel.ng.mediamorph.data.Seasons

object SeasonsFetcher : Function<Optional<*>, ObservableSource<*>> {
    override fun apply(seasons: Optional<*>): ObservableSource<*> {
        Utility.Log.v(WatchableDetailsModel.TAG, "Got seasons $seasons")
        // Absent seasons emit one empty Optional, so downstream still receives a value.
        return (seasons.orElse(null) as Seasons?)?.fetchAndObserveData()?.map(FetchedSeasonsUnwrapper) ?: Observable.just(Optional.empty<Any?>())
    }
}
