/*
 * Base dialog for buying a video-on-demand title: it binds the purchase layout, fills the coupon
 * and payment method spinners, and enables the purchase button only when PIN entry, a subclass
 * check and the running-purchase flag allow it. Subclasses supply the coupon adapter, the cancel
 * and purchase actions and the purchase-allowed check. handlePurchase marks a purchase as running
 * and passes the trimmed PIN to doPurchase. handlePurchaseResultNotification must then be called
 * with the outcome to clear that mark and turn failures into error text. Coupon selection goes
 * straight to the application's cart manager, and Rx subscriptions live in one CompositeDisposable
 * created with the view and cleared on stop.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.GeoBlockErrorDialog;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.Notification;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit2.HttpException;

import privirel.model.Utility;
import privirel.ng.data.Coupon;
import privirel.ng.mediamorph.CartManager;
import privirel.ng.mediamorph.data.PaymentMethod;
import privirel.ng.mediamorph.data.PurchaseError;
import privirel.ng.mediamorph.data.Quality;

public abstract class AbstractPurchaseDialogFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    public static final String TAG = AbstractPurchaseDialogFragment.class.getSimpleName();
    protected TextView dialogTitleView;
    protected TextView titleView;
    protected ImageView imageView;
    protected Spinner paymentTypeView;

    protected View saveCardLayout;
    protected TextView couponSelectorLabel;
    protected Spinner coupons;

    protected View agreementLayout;
    protected TextView agreementText;
    protected CheckBox agreementCheckBox;

    protected TextView priceView;
    protected TextView viewingTimeView;
    protected Button purchaseButton;
    protected Button cancelButton;
    protected PopupWindow popup;
    protected Button redeemCodeButton;
    protected ImageView pinCodeHintButton;
    protected TextView pinViewLabel;
    protected EditText pinView;
    protected TextView errorText;

    protected PaymentMethodSpinnerAdapter paymentMethodAdapter;
    protected CheckBox saveCardCheckBox;

    protected AbstractCouponSpinnerAdapter couponAdapter;

    protected CompositeDisposable disposables;
    /**
     * Guards against starting a second purchase; it is set in handlePurchase and cleared only in
     * handlePurchaseResultNotification, and while it is true setPurchaseButtonEnabled keeps the
     * button disabled.
     */
    protected boolean purchaseOnGoing = false;

    /**
     * Backs the coupon spinner: setCoupons refills it with valid vod coupons followed by a
     * sentinel with id -1, so spinner positions index directly into this list.
     */
    protected final ArrayList<Coupon> availableCoupons = new ArrayList<>();

    protected View purchaseProgressIndicator;
    /**
     * Row layout handed to the redeem-results dialog that setCoupons shows on refresh.
     */
    protected int layout = R.layout.coupon_item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragmentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ng_vod_purchase_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created with each view so that subscriptions from updateCoupons and subclasses belong to
        // this view; onStop clears it.
        this.disposables = new CompositeDisposable();

        this.dialogTitleView = view.findViewById(R.id.vod_purchase_title);
        this.titleView = view.findViewById(R.id.vod_title);
        this.imageView = view.findViewById(R.id.vod_cover);
        this.paymentTypeView = view.findViewById(R.id.vod_payment_type);
        this.paymentMethodAdapter = new PaymentMethodSpinnerAdapter(getContext());
        this.paymentTypeView.setAdapter(paymentMethodAdapter);
        this.saveCardLayout = view.findViewById(R.id.save_card_layout);
        this.saveCardCheckBox = view.findViewById(R.id.save_card_checkbox);
        this.priceView = view.findViewById(R.id.vod_price);
        this.viewingTimeView = view.findViewById(R.id.vod_watching_time);
        this.errorText = view.findViewById(R.id.error_text);
        // Invisible rather than gone, so showing an error later does not shift the layout.
        this.errorText.setVisibility(View.INVISIBLE);
        this.purchaseButton = view.findViewById(R.id.purchase_button);
        this.purchaseButton.setOnClickListener(this);
        // Passing false short-circuits the check before pinView is read, which matters because
        // pinView is only assigned further down.
        setPurchaseButtonEnabled(false);
        this.purchaseProgressIndicator = view.findViewById(R.id.purchase_progress_indicator);
        this.cancelButton = view.findViewById(R.id.cancel_button);
        // The cancel, redeem and hint buttons may be absent from the inflated layout, so each one
        // is null-checked before it is wired.
        if (this.cancelButton != null) this.cancelButton.setOnClickListener(this);
        this.agreementLayout = view.findViewById(R.id.agreement_layout);
        this.agreementCheckBox = view.findViewById(R.id.agreement_checkbox);
        this.agreementText = view.findViewById(R.id.agreement_label);
        // The agreement label is HTML, so it is parsed into styled text rather than shown raw.
        this.agreementText.setText(Html.fromHtml(getString(R.string.est_agreement_label)));
        this.redeemCodeButton = view.findViewById(R.id.redeem_code_button);
        if (this.redeemCodeButton != null) this.redeemCodeButton.setOnClickListener(this);

        this.coupons = view.findViewById(R.id.coupon_selector);
        this.couponAdapter = createCouponAdapter();
        this.coupons.setAdapter(couponAdapter);
        this.couponSelectorLabel = view.findViewById(R.id.vod_coupon_selector_label);

        this.pinViewLabel = view.findViewById(R.id.vod_confirm_purchase_with_pin);
        this.pinView = view.findViewById(R.id.pin_code);
        this.pinView.setOnEditorActionListener(this);
        this.pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit hides a stale error and re-evaluates the button, which stays off while
                // the PIN is empty; for example, deleting the last digit disables it again.
                errorText.setVisibility(View.INVISIBLE);
                setPurchaseButtonEnabled(editable.length() > 0);
            }
        });

        pinCodeHintButton = view.findViewById(R.id.pin_code_hint_button);
        if (pinCodeHintButton != null)
            pinCodeHintButton.setOnClickListener(this);
    }

    protected void updateCoupons() {
        // Loads coupons once and shows them without the redeem dialog, then switches to the
        // redeemedCoupons stream on the main thread, because setCoupons touches views. Each
        // non-error notification from that stream refreshes the list with refresh set, which also
        // shows the newly arrived coupons. The empty error handler drops failures from either
        // stream.
        disposables.add(PrivirelApplication.getInstance().getCouponProvider().getCoupons()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(coupons -> {
                    setCoupons(coupons);
                    return PrivirelApplication.getInstance().getCouponProvider().redeemedCoupons();
                })
                .subscribe(
                        coupons -> {
                            if (!coupons.isOnError()) {
                                setCoupons(coupons.getValue(), true);
                            }
                        },
                        throwable -> {
                        }));
    }

    protected void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethodAdapter.setPaymentMethods(paymentMethods);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.screenView("Rent dialog").send();
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear disposes the running subscriptions but leaves the container usable, so pending
        // coupon callbacks do not reach a stopped dialog.
        disposables.clear();
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity; a null button field never equals the clicked view, so
        // buttons missing from the layout are skipped.
        if (view == purchaseButton) {
            handlePurchase();
        } else if (view == cancelButton) {
            doCancel();
        } else if (view == redeemCodeButton) {
            RedeemCodeDialogFragment.newInstance().show(requireActivity().getSupportFragmentManager(), null);
        } else if (view == pinCodeHintButton) {
            showPinHintPopup();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the keyboard Done action with a non-empty trimmed PIN starts a purchase, and
        // returning true consumes it; a PIN of spaces only returns false and leaves the editor's
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String pinCode = pinView.getText().toString().trim();
            if (pinCode.length() > 0) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pinView.getWindowToken(), 0);

                handlePurchase();
                return true;
            }
        }
        return false;
    }

    protected void setCoupons(List<Coupon> couponList) {
        setCoupons(couponList, false);
    }

    protected void setCoupons(List<Coupon> couponList, boolean refresh) {
        // Ignored when the fragment is detached or the list is null, since the method uses
        // resources, views and the activity's fragment manager.
        if (isAdded() && couponList != null) {
            Date currentDate = new Date();

            if (availableCoupons != null) {
                // On refresh, each incoming coupon whose id matches none already held is collected
                // and shown in the results dialog, and this comparison has to run before the clear
                // below. For example, if ids 1 and 2 are held and 1, 2 and 3 arrive, only coupon 3
                // is shown.
                if (refresh) {
                    List<Coupon> redeemedCoupons = new ArrayList<>();
                    for (Coupon newCoupon : couponList) {
                        boolean isRedeemed = false;
                        for (Coupon coupon : this.availableCoupons) {
                            if (coupon.getId() == newCoupon.getId()) {
                                isRedeemed = true;
                                break;
                            }
                        }

                        if (!isRedeemed) {
                            redeemedCoupons.add(newCoupon);
                        }
                    }
                    RedeemCodeResultsDialogFragment.newInstance(redeemedCoupons, this.layout).show(getActivity().getSupportFragmentManager(), null);
                }
                availableCoupons.clear();
            }

            // Sorting a copy leaves the caller's list in its own order.
            List<Coupon> couponsCopy = new ArrayList<>();
            couponsCopy.addAll(couponList);
            sortCoupons(couponsCopy);

            for (Coupon coupon : couponsCopy) {
                // Keeps only coupons of type vod that have not yet expired; given one valid vod
                // coupon, one expired coupon and one of another type, the list ends up as that
                // single coupon plus the sentinel.
                if (coupon.getValidTo().after(currentDate) && coupon.getType().equals("vod"))
                    availableCoupons.add(coupon);
            }

            // Add a 'not used coupon' as the last one
            Coupon notUseCoupon = new Coupon();
            notUseCoupon.setId(-1);
            availableCoupons.add(notUseCoupon);

            // Position 0 selects the first real coupon, or the sentinel when none remain. The
            // spinner is enabled only when at least one real coupon exists, and the count passed
            // to couponsUpdated includes the sentinel.
            couponAdapter.setCoupons(availableCoupons);
            coupons.setSelection(0);
            coupons.setEnabled(availableCoupons.size() > 1);
            couponsUpdated(availableCoupons.size());
        }
    }

    protected void sortCoupons(List<Coupon> couponList) {
        // Orders by expiry, soonest first. When expiry dates are equal, the coupon with the higher
        // offer percent comes first, because a lower or equal percent on the left returns 1. For
        // example, two coupons ending on the same day at 10 and 20 percent sort as 20 then 10.
        Collections.sort(couponList, (coupon1, coupon2) -> {
            if (coupon1.getValidTo().before(coupon2.getValidTo())) {
                return -1;
            } else if (coupon1.getValidTo().after(coupon2.getValidTo()) || coupon1.getOfferPercent() <= coupon2.getOfferPercent()) {
                return 1;
            }
            return -1;
        });
    }

    protected void handlePurchase() {
        // Repeated clicks or Done actions while a purchase runs are ignored.
        if (purchaseOnGoing) {
            return;
        }

        purchaseOnGoing = true;
        // Turns the button off and shows the progress indicator until the result is handled.
        setCartUpdating(true);

        String pinCode = this.pinView.getText().toString().trim();
        doPurchase(pinCode);
    }

    protected void setErrorMessage(TvodPurchaseHelper.PurchaseError error) {
        // Skipped when detached, because getResources needs a host.
        if (isAdded()) {
            errorText.setText(TvodPurchaseHelper.getErrorMessage(error, getResources()));
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void showPinHintPopup() {
        View popupContent = LayoutInflater.from(getContext()).inflate(R.layout.vod_pin_hint_popup, null);
        // Kept in the field so the dismiss listener below can reach it; the popup's own dismiss
        // listener nulls it again, so a later tap does nothing.
        this.popup = new PopupWindow(popupContent);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
        // Not focusable, so the popup does not take focus from the dialog underneath, and outside
        // touches close it.
        popup.setFocusable(false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View.OnClickListener dismiss = view -> {
            if (popup != null)
                popup.dismiss();
        };

        popupContent.findViewById(R.id.pin_hint_layout).setOnClickListener(dismiss);

        TextView linkText = popupContent.findViewById(R.id.pin_hint_link_text);
        Spannable spannable = (Spannable) Html.fromHtml(getString(R.string.vod_pin_hint_link_text));
        AppUtility.stripUnderline(spannable);
        linkText.setText(spannable);
        // LinkMovementMethod makes the links in the hint text respond to taps.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        linkText.setOnClickListener(dismiss);

        popup.setOnDismissListener(() -> popup = null);
        popup.showAsDropDown(couponSelectorLabel);
    }

    protected abstract void couponsUpdated(int couponCount);

    protected abstract AbstractCouponSpinnerAdapter createCouponAdapter();

    public abstract void doCancel();

    public abstract void doPurchase(String pinCode);

    protected boolean handleGeoBlockError(Throwable throwable) {
        // When the throwable parses into a PurchaseError, its description and verification link go
        // into a GeoBlockErrorDialog and true is returned; otherwise the generic error text is
        // shown and false is returned.
        PurchaseError purchaseError = PurchaseError.parseThrowable(throwable);
        if (purchaseError != null) {
            GeoBlockErrorDialog.newInstance(R.string.error_popup_purchase_forbidden_title, purchaseError.getDescriptionResourceString(),
                    purchaseError.getVerificationLink()).show(getFragmentManager(), GeoBlockErrorDialog.TAG);
            return true;
        } else {
            setErrorMessage(TvodPurchaseHelper.PurchaseError.Unknown);
            return false;
        }
    }

    protected String getFormattedPrice(@Nullable Quality quality, @Nullable Double priceValue) {
        // A missing value for either argument yields an empty string, so callers can set the
        // result on a TextView directly.
        if (priceValue == null || quality == null) return "";

        return String.format(PrivirelApplication.getLocale(), getResources().getString(R.string.memo_purchase_quality_price),
                quality, VodUtil.convertDoubleToPrice(priceValue));
    }

    protected void setCartUpdating(boolean updating) {
        // While updating, the button is forced off; afterwards setPurchaseButtonEnabled still
        // applies its own checks, so passing false here does not by itself enable the button.
        setPurchaseButtonEnabled(!updating);
        purchaseProgressIndicator.setVisibility(updating ? View.VISIBLE : View.GONE);
    }

    protected void handlePurchaseResultNotification(Notification<Boolean> result) {
        // The flag must be cleared before setCartUpdating(false); otherwise
        // setPurchaseButtonEnabled would still see a running purchase and leave the button
        // disabled.
        purchaseOnGoing = false;
        setCartUpdating(false);

        // HTTP 401 means a wrong PIN. Other HTTP errors go first to
        // PurchaseError.handleGeoBlockError and fall back to the generic error when it returns
        // false. A throwable with the message redirect_payment_error maps to a card payment error,
        // and anything else is generic. A successful result changes nothing here beyond the reset
        // above.
        if (result.isOnError()) {
            Throwable throwable = result.getError();
            if (throwable instanceof HttpException) {
                HttpException cause = (HttpException) throwable;
                if (cause.code() == 401) {
                    setErrorMessage(TvodPurchaseHelper.PurchaseError.InvalidPinCode);
                } else if (!PurchaseError.handleGeoBlockError(throwable, getFragmentManager())) {
                    setErrorMessage(TvodPurchaseHelper.PurchaseError.Unknown);
                }
            } else if ("redirect_payment_error".equals(throwable.getMessage()))
                setErrorMessage(TvodPurchaseHelper.PurchaseError.CreditCardPaymentError);
            else setErrorMessage(TvodPurchaseHelper.PurchaseError.Unknown);
        }
    }

    protected void setPurchaseButtonEnabled(boolean enabled) {
        // All of these must hold: the caller asks for enabled, the subclass allows the purchase,
        // no purchase is running, and the PIN field is either not visible or non-empty. For
        // example, a visible empty PIN field keeps the button off even when everything else
        // passes.
        boolean isEnabled = enabled &&
                (shouldAllowPurchase()) && !purchaseOnGoing &&
                (pinView.getVisibility() != View.VISIBLE || pinView.getText().length() > 0);
        // On TV devices, focusability in touch mode follows the enabled state, so a disabled
        // button cannot take that focus.
        if (Utility.isDeviceTV())
            purchaseButton.setFocusableInTouchMode(isEnabled);
        purchaseButton.setEnabled(isEnabled);
    }

    protected abstract boolean shouldAllowPurchase();

    protected final AdapterView.OnItemSelectedListener couponSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Ignores selection events from any AdapterView other than the coupon spinner.
            if (parent != coupons) {
                return;
            }
            Coupon coupon = availableCoupons.get(position);
            Utility.Log.v(TAG, "onItemSelected: %s", coupon.toString());
            CartManager cartManager = PrivirelApplication.getInstance().getCartManager();
            // The sentinel with id -1 removes coupons from the cart, and any other coupon is
            // added. The progress indicator appears and the button turns off only when the cart
            // manager reports a change.
            boolean cartUpdated = coupon.getId() == -1 ? cartManager.removeCouponsFromCart() : cartManager.addCouponToCart(coupon);
            if (cartUpdated)
                setCartUpdating(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Utility.Log.v(TAG, "onNothingSelected");
            // With nothing selected, any coupon in the cart is removed.
            if (PrivirelApplication.getInstance().getCartManager().removeCouponsFromCart())
                setCartUpdating(true);
        }
    };

    /** Has the customer already accepted the latest EST terms,
     * or checked the EST agreement checkbox?
     */
    protected boolean isEstTermsAgreed() {
        // Either acceptance recorded in the cart manager or a ticked box is enough; the checkbox
        // may be absent from the layout.
        return PrivirelApplication.getInstance().getCartManager().customerAcceptedLatestEstTerms() ||
                ((agreementCheckBox != null) && agreementCheckBox.isChecked());
    }
}
