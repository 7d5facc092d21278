/*
 * Purchase model for a single CRM product offered with one payment option; it never offers
 * multiple choices and never reports itself empty. The product and payment option come from the
 * wrapped CrmProductModel when one is set. Otherwise they come from the product and paymentOption
 * fields, which in this class are filled only by the Parcel constructor.
 */
package com.welvofen.privirel.ng.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.ServiceProduct;

/**
 * Purchase model for crm products only.
 */
public class CrmProductPurchaseModel implements PurchaseModel {

    private CrmProduct product;
    private CrmProduct.PaymentOption paymentOption;
    private CrmProductModel<?> model;

    public CrmProductPurchaseModel(CrmProductModel<?> model) {
        this.model = model;
    }

    @Override
    public boolean hasMultipleChoices() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public String getName() {
        // The cast relies on getDefaultServiceProduct returning a CrmProduct, which holds for both
        // the model's getProduct and the product field.
        CrmProduct product = (CrmProduct)getDefaultServiceProduct();
        return product != null ? product.getName() : null;
    }

    @Override
    public ServiceProduct getDefaultServiceProduct() {
        CrmProductModel<?> model = this.model;
        return model != null ? model.getProduct() : product;
    }

    @Override
    public CrmProduct.PaymentOption getDefaultPaymentOption() {
        CrmProductModel<?> model = this.model;
        return model != null ? model.getPaymentOption() : paymentOption;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The product and payment option go through Java serialization and the model as a
        // Parcelable. The Parcel constructor reads the three back in this same order.
        dest.writeSerializable(this.product);
        dest.writeSerializable(this.paymentOption);
        dest.writeParcelable(this.model, flags);
    }

    protected CrmProductPurchaseModel(Parcel in) {
        this.product = (CrmProduct) in.readSerializable();
        this.paymentOption = (CrmProduct.PaymentOption) in.readSerializable();
        // Loads with the class loader of the CrmProductModel interface so the concrete model class
        // that was written can be resolved.
        this.model = (CrmProductModel<?>) in.readParcelable(CrmProductModel.class.getClassLoader());

    }

    public static final Parcelable.Creator<CrmProductPurchaseModel> CREATOR = new Parcelable.Creator<CrmProductPurchaseModel>() {
        @Override
        public CrmProductPurchaseModel createFromParcel(Parcel source) {
            return new CrmProductPurchaseModel(source);
        }

        @Override
        public CrmProductPurchaseModel[] newArray(int size) {
            return new CrmProductPurchaseModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
