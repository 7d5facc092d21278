/*
 * Combines the directors and cast Optionals into one Pair, keeping each Optional as it is, even
 * when empty.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.BiFunction
import java.util.Optional
import kotlin.Pair

object DirectorsAndCastPairer : BiFunction<Optional<*>, Optional<*>, Pair<Optional<*>, Optional<*>>> {
    override fun apply(directors: Optional<*>, cast: Optional<*>): Pair<Optional<*>, Optional<*>> {
        return Pair(directors, cast)
    }
}
