/*
 * Wraps a whole fetched pair in an Optional; unlike FetchedSeasonsUnwrapper it keeps both
 * elements.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Function
import java.util.Optional
import kotlin.Pair

object FetchedEpisodesWrapper : Function<Pair<Any?, Any?>, Optional<*>> {
    override fun apply(it: Pair<Any?, Any?>): Optional<*> {
        return Optional.ofNullable(it)
    }
}
