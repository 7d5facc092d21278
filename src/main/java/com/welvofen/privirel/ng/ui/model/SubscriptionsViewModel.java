/*
 * Holds a CrmProduct together with its PaymentOption, both set only by the constructors.
 * Implementing CrmProductModel lets a CrmProductPurchaseModel read both values through that
 * interface.
 */
package com.welvofen.privirel.ng.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import privirel.ng.mediamorph.data.CrmProduct;

/**
 * Crm product and payment option of a subscription.
 */
public class SubscriptionsViewModel implements CrmProductModel<SubscriptionsViewModel> {

    /**
     * CREATOR lets Android rebuild the model from a Parcel through the protected Parcel
     * constructor, for example when a CrmProductPurchaseModel reads it with readParcelable.
     */
    public static final Parcelable.Creator<SubscriptionsViewModel> CREATOR = new Parcelable.Creator<SubscriptionsViewModel>() {
        @Override
        public SubscriptionsViewModel createFromParcel(Parcel source) {
            return new SubscriptionsViewModel(source);
        }

        @Override
        public SubscriptionsViewModel[] newArray(int size) {
            return new SubscriptionsViewModel[size];
        }
    };

    private CrmProduct product;
    private CrmProduct.PaymentOption paymentOption;
    public SubscriptionsViewModel(CrmProduct product, CrmProduct.PaymentOption paymentOption) {
        this.product = product;
        this.paymentOption = paymentOption;
    }

    @Override
    public CrmProduct getProduct() {
        return this.product;
    }

    @Override
    public CrmProduct.PaymentOption getPaymentOption() {
        return this.paymentOption;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both values use writeSerializable, so CrmProduct and PaymentOption must be Serializable.
        // The Parcel constructor reads them back in the same order, product first.
        dest.writeSerializable(this.product);
        dest.writeSerializable(this.paymentOption);
    }

    protected SubscriptionsViewModel(Parcel in) {
        this.product = (CrmProduct) in.readSerializable();
        this.paymentOption = (CrmProduct.PaymentOption) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
