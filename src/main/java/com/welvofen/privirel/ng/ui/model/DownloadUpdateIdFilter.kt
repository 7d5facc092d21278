/*
 * Lets through only onNext notifications whose value equals the given id; error and completion
 * notifications are dropped.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.core.Notification
import io.reactivex.rxjava3.functions.Predicate

class DownloadUpdateIdFilter(
    private val id: String
) : Predicate<Notification<*>> {
    override fun test(it: Notification<*>): Boolean {
        return it.isOnNext && it.value == id
    }

}
