/*
 * RxJava predicate that passes an Optional on only when it holds a value, so empty ones are
 * dropped.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Predicate

import java.util.Optional

internal object BookmarkPresentFilter : Predicate<Optional<*>> {
    @Throws(Throwable::class)
    override fun test(optional: Optional<*>): Boolean {
        return optional.isPresent
    }
}
