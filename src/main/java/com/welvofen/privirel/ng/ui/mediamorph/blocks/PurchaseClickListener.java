package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.app.Activity;
import android.view.View;

import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.ui.model.WatchableModel;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.Notification;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;

import privirel.ng.mediamorph.CartManager;
import privirel.ng.mediamorph.data.PaymentMethod;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Opens the purchase dialog for a clicked view; the view's tag must hold the WatchableModel to
 * purchase.
 */
public class PurchaseClickListener implements View.OnClickListener {

    private PurchaseCallback callback;

    public PurchaseClickListener(PurchaseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Views whose tag is null or not a WatchableModel are ignored, so the callback never sees
        // them.
        Object object = v.getTag();
        if(object instanceof WatchableModel) {
            callback.displayPurchaseDialog((WatchableModel<?>)object);
        }

    }

    /**
     * Tries to purchase given product. If the cart supports a free payment method, it will be used. Otherwise
     * the given BiConsumer will be used for presenting the purchase dialog.
     * @param activity the activity that views the result
     * @param watchable WatchableModel containing the purchasables
     * @param product product to purchase
     * @param showPurchaseDialog Callback for showing the purchase dialog
     * @return boolean indicating if free payment method was used
     */
    public static Observable<Notification<Boolean>> tryFreePurchase(
            Activity activity,
            WatchableModel<?> watchable,
            Purchasable product,
            BiConsumer<Watchable, Purchasable> showPurchaseDialog) {
        CartManager cartManager = PrivirelApplication.getInstance().getCartManager();
        // Reset before creating a new cart so state from an earlier purchase does not leak into
        // this one.
        cartManager.reset();
        Watchable watchableMorph = watchable.getWatchable();

        return cartManager.createCart(
                AnalyticsHelpers.getDimensions(watchable.getWatchable(), watchable.getContainer()),
                watchable.getWatchable(),
                product, null, false)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapObservable(cart -> {
                    PaymentMethod freeMethod = null;
                    // The first free method wins; with no free method, or an empty list, the
                    // dialog path is taken.
                    for (PaymentMethod method : cart.getSupportedPaymentMethods()) {
                        if (method.getPaymentType() == PaymentMethod.PaymentType.free) {
                            freeMethod = method;
                            break;
                        }
                    }

                    // If found then pass the payment method to cartmanager
                    if (freeMethod == null) {
                        showPurchaseDialog.accept(watchableMorph, product);
                        // Emits false then completes; the filter below drops the false, so the
                        // caller sees only completion.
                        return Observable.just(Notification.createOnNext(false), Notification.createOnComplete());
                    } else {
                        cartManager.purchase(activity, watchableMorph, product, freeMethod, "");
                        // The cart result stream is returned so the caller is told once the free
                        // purchase goes through.
                        return cartManager.listen();
                    }
                }).filter(cartResult -> cartResult.isOnNext() && cartResult.getValue());
    }

    public interface PurchaseCallback {
        void displayPurchaseDialog(WatchableModel<?> watchable);
    }
}
