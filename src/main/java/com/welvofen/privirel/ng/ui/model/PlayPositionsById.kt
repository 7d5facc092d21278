/*
 * Indexes play positions by their id so PlayPositionApplier can look them up; when ids repeat, the
 * last position in the list wins.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Function
import privirel.ng.mediamorph.data.PlayPosition

object PlayPositionsById : Function<List<*>, Map<Any?, Any?>> {
    override fun apply(positions: List<*>): Map<Any?, Any?> {
        return positions.associateBy(
            { (it as PlayPosition).id },
            { it as PlayPosition }
        )
    }


}
