package com.welvofen.privirel.ng.ui.model;

import android.os.Parcelable;

import privirel.ng.mediamorph.data.CrmProduct;

/**
 * Implement for any class that wish to be used in {@link CrmProductPurchaseModel}.
 * @param <T>
 */
public interface CrmProductModel<T> extends Parcelable {
    /**
     * Return the product this model is linked to.
     * @return product
     */
    CrmProduct getProduct();

    /**
     * Return the current payment option for the model.
     * @return this model payment option
     */
    CrmProduct.PaymentOption getPaymentOption();
}
