/*
 * Dialog for renting or buying one watchable, whose Watchable and Purchasable arrive as
 * serializable arguments. onViewCreated fills in the title, price, rental time and type-specific
 * labels, then asks the shared CartManager to create a cart. Once it exists, cartUpdated(true)
 * runs; each later cart emission runs cartUpdated(false), which refreshes the agreement checkbox,
 * payment methods, total price and coupon visibility. When the cart supports coupons, the first
 * call loads them instead, and the setCoupons override routes back into cartUpdated(false).
 * onStart listens for purchase results and dismisses on success, while doPurchase hands the
 * selected payment method, PIN and save-card choice to CartManager.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.InformationDialogFragment;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Coupon;
import privirel.ng.mediamorph.CartManager;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.PaymentMethod;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Dialog fragment for renting / buying a watchable.
 */

public class WatchablePurchaseDialogFragment
        extends AbstractPurchaseDialogFragment
        implements AdapterView.OnItemSelectedListener
{
    private static final String KEY_PURCHASABLE = "key_purchasable";
    private static final String KEY_WATCHABLE = "key_watchable";

    /**
     * Payment method currently selected in paymentTypeView; shouldAllowPurchase refuses while it
     * is null.
     */
    private PaymentMethod paymentMethod;

    private Watchable watchable;
    private Purchasable purchasable;

    public static WatchablePurchaseDialogFragment newInstance(Watchable watchable, Purchasable purchasable)
    {
        WatchablePurchaseDialogFragment fragment = new WatchablePurchaseDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_PURCHASABLE, purchasable);
        args.putSerializable(KEY_WATCHABLE, watchable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected AbstractCouponSpinnerAdapter createCouponAdapter()
    {
        return new CouponSpinnerAdapter(requireContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Both values are read from arguments set by newInstance; without them the calls below
        // throw NullPointerException.
        watchable = (Watchable) args.getSerializable(KEY_WATCHABLE);
        purchasable = (Purchasable) args.getSerializable(KEY_PURCHASABLE);

        titleView.setText(watchable.getName());
        priceView.setText(getFormattedPrice(purchasable.getQuality(), purchasable.getPriceEurWithVat()));

        // Only positive hour counts are shown; for example 48 fills the viewing-time string with
        // "48", while 0 hides the row.
        if (purchasable.getRentalTimeHours() > 0)
        {
            viewingTimeView.setVisibility(View.VISIBLE);
            viewingTimeView.setText(getString(R.string.vod_viewing_time_watchable, Integer.toString(purchasable.getRentalTimeHours())));
        }
        else
        {
            viewingTimeView.setVisibility(View.GONE);
        }

        paymentTypeView.setOnItemSelectedListener(this);

        // Hidden at first; cartUpdated later shows it when shouldShowAgreementCheckBox allows.
        agreementLayout.setVisibility(View.GONE);
        // Checking or unchecking the agreement directly enables or disables the purchase button.
        agreementCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setPurchaseButtonEnabled(isChecked));
        // EST gets the buy wording; every other type gets the rental wording.
        if (purchasable.getType() == Purchasable.Type.EST)
        {
            dialogTitleView.setText(R.string.vod_buy_movie);
            purchaseButton.setText(R.string.est_purchase);
            pinViewLabel.setText(R.string.vod_confirm_purchase_with_pin);

        }
        else
        {
            dialogTitleView.setText(R.string.vod_rent_movie);
            purchaseButton.setText(R.string.vod_pay_with_bill);
            pinViewLabel.setText(R.string.vod_confirm_rental_with_pin);
        }

        Image image = watchable.getDefaultCoverImage();
        if (image != null)
        {
            int width = getResources().getDimensionPixelSize(R.dimen.vod_cover_width);
            int height = getResources().getDimensionPixelSize(R.dimen.vod_cover_height);

            ImageLoader.loadImage(getContext(), image.getScalerImage(width, height), imageView);
        }

        CartManager cartManager = PrivirelApplication.getInstance().getCartManager();

        updateCouponsVisibility();

        // The updating state stays on until cartUpdated reaches its non-coupon branch or the error
        // handler clears it.
        setCartUpdating(true);
        disposables.add(cartManager.createCart(purchasable)
                .flatMapObservable(cart -> {
                    cartUpdated(true);
                    return PrivirelApplication.getInstance().getCartManager().cartObservable();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cart ->
                        cartUpdated(false)
                        , e -> {
                            // Any failure in cart creation or in the cart stream clears the
                            // updating state, logs, passes the error to handleGeoBlockError and
                            // closes the dialog.
                            setCartUpdating(false);
                            Utility.Log.e(TAG, "onViewCreated: error updating cart or payment methods");
                            handleGeoBlockError(e);
                            dismiss();
                        }));

        coupons.setOnItemSelectedListener(couponSelectionListener);
        // The EST terms open in an information dialog only when a fragment manager exists and the
        // cart manager has terms text.
        agreementText.setOnClickListener(v -> {
            FragmentManager fragmentManager = getFragmentManager();
            String estTerms = cartManager.getEstTerms();
            if (fragmentManager != null && estTerms != null)
            {
                InformationDialogFragment.createDialog(
                        getString(R.string.est_agreement_topic),
                        Html.fromHtml(estTerms)).show(fragmentManager, null);
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Subscribed in onStart, so results are handled only while the dialog is started; the
        // subscription goes into the shared disposables.
        disposables.add(PrivirelApplication.getInstance().getCartManager().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notification -> {
                    // getValue is read only for onNext notifications, so error and completion
                    // notifications go to handlePurchaseResultNotification without being
                    // dereferenced.
                    if (notification.isOnNext() && notification.getValue().equals(true))
                    {
                        // dismiss immediately on success
                        Utility.Log.v(TAG, "onStart: purchase done");
                        dismiss();
                    }
                    else
                    {
                        handlePurchaseResultNotification(notification);
                    }
                }, e -> {
                    Utility.Log.v(TAG, "onViewCreated: something bad happened");
                    handleGeoBlockError(e);
                }));
    }

    private void cartUpdated(boolean created)
    {
        CartManager cartManager = PrivirelApplication.getInstance().getCartManager();

        // On the first call after creation, a cart with coupon support loads coupons first;
        // setCoupons then calls back here with false to refresh the rest.
        if (created && cartManager.cartSupportsCoupons())
        {
            updateCoupons();
        }
        else if (purchasable != null)
        {
            boolean shouldShowAgreementCheckBox = shouldShowAgreementCheckBox();
            agreementLayout.setVisibility(shouldShowAgreementCheckBox ? View.VISIBLE : View.GONE);

            List<PaymentMethod> paymentMethods = cartManager.getSupportedPaymentMethods();
            updatePaymentMethods(paymentMethods);

            setCartUpdating(false);

            Utility.Log.v(TAG, "onViewCreated: cart updated: " + (paymentMethod != null ? paymentMethod.getPaymentType() : "no payment method"));
            // The price view switches to the cart total after discount, so applied coupons show up
            // in the displayed price.
            String totalCartPrice = cartManager.getPriceAfterDiscountWithVat();
            priceView.setText(getFormattedPrice(purchasable.getQuality(), totalCartPrice));

            updateCouponsVisibility();
        }
    }

    private void updatePaymentMethods(List<PaymentMethod> paymentMethods)
    {
        setPaymentMethods(paymentMethods);
        // The first entry of each new list is always selected, so paymentMethod follows index 0
        // until the user picks another.
        updatePaymentMethod(0);
    }

    @Override
    protected void setCoupons(List<Coupon> coupons)
    {
        super.setCoupons(coupons);

        // Any change to the coupon list triggers a full refresh of the agreement, payment methods
        // and price.
        cartUpdated(false);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Only the payment spinner is handled here; the coupon spinner uses
        // couponSelectionListener.
        if (parent == paymentTypeView)
        {
            // Get corresponding payment method
            updatePaymentMethod(position);
            setPurchaseButtonEnabled(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Nothing to do
    }

    @Override
    protected void couponsUpdated(int coupons)
    {

    }

    @Override
    public void doPurchase(String pin)
    {
        PrivirelApplication.getInstance().getCartManager()
                .purchase(requireActivity(), watchable, purchasable, paymentMethod, pin, saveCardCheckBox.isChecked());
    }

    @Override
    public void doCancel()
    {
        dismiss();
    }

    private void updatePaymentMethod(int selectedIndex)
    {
        paymentMethod = (PaymentMethod) paymentTypeView.getItemAtPosition(selectedIndex);

        if (paymentMethod != null)
        {
            // A pinCode method needs the PIN field, its label and the hint button; every other
            // method hides all three.
            if (paymentMethod.getPaymentMethodType() == PaymentMethod.PaymentMethodType.pinCode)
            {
                pinView.setVisibility(View.VISIBLE);
                pinViewLabel.setVisibility(View.VISIBLE);
                pinCodeHintButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pinView.setVisibility(View.GONE);
                pinViewLabel.setVisibility(View.GONE);
                pinCodeHintButton.setVisibility(View.GONE);
            }

            // The save-card option appears only when the chosen method can store the card.
            saveCardLayout.setVisibility(paymentMethod.isPaymentCardStorable() ? View.VISIBLE : View.GONE);
        }

        setPurchaseButtonEnabled(true);
    }

    private void updateCouponsVisibility()
    {
        // One coupon-support flag controls the spinner, its label and the redeem button together.
        int theVisibility = PrivirelApplication.getInstance().getCartManager().cartSupportsCoupons() ? View.VISIBLE : View.GONE;
        coupons.setVisibility(theVisibility);
        couponSelectorLabel.setVisibility(theVisibility);
        redeemCodeButton.setVisibility(theVisibility);
    }

    // Do not allow purchase if the EST agreement checkbox is not checked
    @Override
    protected boolean shouldAllowPurchase()
    {
        // For example, a rental with any selected method returns true, while an EST purchase with
        // a method returns false until the terms are agreed.
        return paymentMethod != null && purchasable != null && (purchasable.getType() != Purchasable.Type.EST || isEstTermsAgreed());
    }

    private boolean shouldShowAgreementCheckBox()
    {
        // The checkbox appears only for EST offers whose terms are not yet agreed; after
        // agreement, the next cartUpdated hides it.
        return purchasable != null && purchasable.getType() == Purchasable.Type.EST && !isEstTermsAgreed();
    }
}
