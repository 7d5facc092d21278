/*
 * Sets each watchable's play position from a map keyed by id and returns the same watchable
 * objects, changed in place.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Function
import privirel.ng.mediamorph.data.PlayPosition
import privirel.ng.mediamorph.data.Watchable

class PlayPositionApplier(
    private val watchables: List<*>
) : Function<Map<Any?, Any?>, List<Watchable>> {
    override fun apply(positions: Map<Any?, Any?>): List<Watchable> {
        return (watchables as List<Watchable>).map { watchable: Watchable ->
            watchable.apply {
                // Watchables with no entry in the map get null, which clears any earlier position.
                playPosition = positions.getOrDefault(id, null) as PlayPosition?
            }
        }
    }


}
