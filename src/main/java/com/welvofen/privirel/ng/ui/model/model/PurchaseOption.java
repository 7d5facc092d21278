package com.welvofen.privirel.ng.ui.model.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

import privirel.ng.data.Coupon;
import privirel.ng.mediamorph.data.CartCreationRequest;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.Quality;
import privirel.ng.mediamorph.data.ServiceProduct;

/**
 * Serializable so an option can be passed in a Bundle between screens; every field type returned
 * here must stay serializable for that to work.
 */
public interface PurchaseOption extends Serializable {

    String getName();

    String getDescription();

    @Nullable
    String getOptionText(@NonNull Context context);

    /**
     * Price in euros including VAT, as a double.
     */
    double priceEurWithVat();

    Coupon getCoupon();

    ServiceProduct getServiceProduct();

    CrmProduct.PaymentOption getPaymentOption();

    String getEntertainmentService();

    boolean isEst();

    boolean isTvod();

    String getActionTitle();

    CartCreationRequest getCartCreationRequest();

    Quality getQuality();

    String getTerms();

    /**
     * Used to order options when several are shown.
     */
    int getSortPriority();

    /**
     * Subscription video on demand.
     */
    boolean isSvod();
}
