/*
 * Keeps only the first element of a fetched pair, wrapped in an Optional that is empty when that
 * element is null.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Function
import java.util.Optional
import kotlin.Pair

object FetchedSeasonsUnwrapper : Function<Pair<Any?, Any?>, Optional<*>> {
    override fun apply(it: Pair<Any?, Any?>): Optional<*> {
        return Optional.ofNullable(it.first)
    }
}
