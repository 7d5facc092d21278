/*
 * Passes only pairs whose first element equals the id given at construction, compared with equals.
 */
package com.welvofen.privirel.ng.ui.model

import io.reactivex.rxjava3.functions.Predicate
import kotlin.Pair

class DescriptionTruncationIdFilter(
    private val id: String
) : Predicate<Pair<Any?, Any?>> {
    override fun test(it: Pair<Any?, Any?>): Boolean {
        return it.first == id
    }

}
