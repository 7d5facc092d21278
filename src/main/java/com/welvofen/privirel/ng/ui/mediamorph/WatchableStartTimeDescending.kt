package com.welvofen.privirel.ng.ui.mediamorph

import privirel.ng.mediamorph.data.Watchable
import privirel.ng.mediamorph.data.WatchableTvProgram

class WatchableStartTimeDescending : Comparator<Watchable> {
    override fun compare(a: Watchable, b: Watchable): Int {
        // Any Watchable that is not a WatchableTvProgram counts as having no start time, so it
        // sorts with the null entries.
        val tvProgramA = a as? WatchableTvProgram
        val tvProgramB = b as? WatchableTvProgram

        // Newest first; entries without a start time come before all others
        return compareValues(tvProgramA?.startTimeUTC?.let { -it }, tvProgramB?.startTimeUTC?.let { -it })
    }
}
