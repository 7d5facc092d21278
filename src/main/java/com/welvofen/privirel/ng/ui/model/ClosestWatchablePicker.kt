/*
 * Chooses one Watchable from an optional list: the first item the optional comparator reports as
 * content-equal, or else the list's first item.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.BiFunction
import java.util.Optional
import privirel.ng.mediamorph.data.Watchable

object ClosestWatchablePicker : BiFunction<Optional<*>, Optional<*>, Optional<*>> {
    override fun apply(watchables: Optional<*>, comparator: Optional<*>): Optional<*> {
        // With no comparator the predicate returns true, so the first element wins; an absent or
        // empty list gives an empty Optional.
        return (watchables.orElse(null) as List<*>?)?.let { it -> // Use elvis operator and 'let'
            val closestWatchable = it.find { watchable ->
                (comparator.orElse(null) as Watchable.WatchableContentEqualityComparator?)?.contentEquals(watchable as Watchable) ?: true
            } ?: it.firstOrNull()
            Optional.ofNullable(closestWatchable as Watchable?)
        } ?: Optional.empty<Watchable>()

    }
}
