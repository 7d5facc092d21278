/*
 * Wraps a value in a present Optional; Optional.of throws on null, though RxJava never emits null
 * items.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Function
import java.util.Optional

object OptionalWrapper : Function<Any, Optional<Any>> {
    override fun apply(it: Any): Optional<Any> {
        return Optional.of(it)
    }
}
