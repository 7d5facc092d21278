/*
 * RxJava error consumer that logs, at debug level and under the details model's tag, that
 * restoring recordings failed; the list goes into the message text.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Consumer

import privirel.model.Utility

internal class RestoreRecordingsFailureConsumer(private val list: List<*>?) : Consumer<Throwable> {
    @Throws(Throwable::class)
    override fun accept(throwable: Throwable) {
        // A null list is printed as the text "null" by the string template.
        Utility.Log.d(WatchableDetailsModel.TAG, "Could not restore deleted recordings $list", throwable)
    }
}
