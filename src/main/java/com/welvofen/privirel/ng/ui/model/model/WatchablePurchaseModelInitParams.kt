/*
 * Builds purchase init params for a watchable by flattening each action button's CRM products into
 * (product id, campaign id) pairs and passing false as the third base-constructor argument.
 */
package com.welvofen.privirel.ng.ui.model.model

import com.welvofen.privirel.ng.analytics.ProductProperties
import privirel.ng.mediamorph.data.Action

class WatchablePurchaseModelInitParams(
    watchableUrl: String,
    actionButtons: List<Action>,
    productProperties: ProductProperties,
    paymentDimensions: Map<String, String>,
    extra: String?,
    background: PurchaseDialogBackground?
) : PurchaseModelInitParams(
    watchableUrl,
    actionButtons.flatMap {
        /**
         * A button whose crmProducts is null adds no pairs, so buttons without products give an
         * empty list.
         */
        it.crmProducts?.map { crmProduct ->
            Pair(crmProduct.crmProductId, crmProduct.crmCampaignId)
        } ?: emptyList()
    },
    false,
    productProperties,
    paymentDimensions,
    extra,
    background
)
