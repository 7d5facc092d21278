/*
 * A callable reference to WatchableDetailsModel.setSelectedTab, bound to a receiver, that can be
 * used wherever a one-argument Kotlin function is expected.
 */
package com.welvofen.privirel.ng.ui.model

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class SetSelectedTabReference(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    WatchableDetailsModel::class.java,
    "setSelectedTab",
    "setSelectedTab(Lcom/welvofen/privirel/ng/ui/model/WatchableDetailsModel\$Tab;)V",
    0
), Function1<WatchableDetailsModel.Tab, Unit> {
    /**
     * The receiver must be a WatchableDetailsModel or the cast throws.
     */
    override fun invoke(p1: WatchableDetailsModel.Tab) = ((this.receiver) as WatchableDetailsModel).setSelectedTab(p1)
}
