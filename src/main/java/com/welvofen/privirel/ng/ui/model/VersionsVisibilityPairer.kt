/*
 * Pairs an Optional with the versions view visibility so that both travel together in one stream
 * item; neither value is checked or changed.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.BiFunction
import java.util.Optional
import kotlin.Pair

object VersionsVisibilityPairer :
    BiFunction<Optional<*>, WatchableDetailsModel.VersionsViewVisibility, Pair<Optional<*>, WatchableDetailsModel.VersionsViewVisibility>> {
    override fun apply(
        first: Optional<*>,
        visibility: WatchableDetailsModel.VersionsViewVisibility
    ): Pair<Optional<*>, WatchableDetailsModel.VersionsViewVisibility> {
        return Pair(first, visibility)
    }
}
