/*
 * Logs any throwable it receives at error level under WatchableDetailsModel's tag, with a fixed
 * message about episodes.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Consumer
import privirel.model.Utility

object LoadMoreEpisodesErrorLogger : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        Utility.Log.e(WatchableDetailsModel.TAG, "Could not load more episodes", it)
    }

}
