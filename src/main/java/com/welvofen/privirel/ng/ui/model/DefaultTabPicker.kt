/*
 * Offers the first tab as a default only while no tab is selected yet.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.BiFunction
import java.util.Optional

object DefaultTabPicker : BiFunction<List<*>, Optional<*>, Optional<*>> {
    override fun apply(tabs: List<*>, selectedTab: Optional<*>): Optional<*> {
        // A present selection, or an empty tab list, yields an empty Optional.
        return Optional.ofNullable(tabs.firstOrNull().takeUnless { selectedTab.isPresent })
    }
}
