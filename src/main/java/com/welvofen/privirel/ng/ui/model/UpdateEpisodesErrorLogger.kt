package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Consumer

import privirel.model.Utility

/**
 * RxJava error consumer that logs at error level, under the details model's tag, that updating the
 * episode list failed.
 */
internal object UpdateEpisodesErrorLogger : Consumer<Throwable> {
    @Throws(Throwable::class)
    override fun accept(error: Throwable) {
        Utility.Log.e(WatchableDetailsModel.TAG, "Could not update episodes", error)
    }
}
