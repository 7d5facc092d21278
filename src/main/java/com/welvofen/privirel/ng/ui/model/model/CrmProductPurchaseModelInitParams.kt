/*
 * Start parameters for a purchase flow driven only by CRM product options. The watchable URL,
 * analytics properties, dimensions and online URL are all left null.
 */
package com.welvofen.privirel.ng.ui.model.model

class CrmProductPurchaseModelInitParams(
    crmProductOptions: List<Pair<Int, Int?>>,
    skipSelection: Boolean,
    background: PurchaseDialogBackground?
) :
    PurchaseModelInitParams(null, crmProductOptions, skipSelection, null, null, null, background)
