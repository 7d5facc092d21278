/*
 * Returns the second element of a pair as a Boolean; a null or non-Boolean value throws at the
 * cast.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

object DescriptionTruncatedMapper : Function<Pair<Any?, Any?>, Boolean> {
    override fun apply(it: Pair<Any?, Any?>): Boolean {
        return it.second as Boolean
    }
}
