/*
 * Starts an identification flow and passes its outcome to registered listeners through one shared
 * instance. doTunnistus builds a session from the optional product, the fixed app redirect URLs
 * and the user address. It sends the session to the user account API and, on success, opens the
 * bank's URL in a web view on the main thread; a failed update reaches listeners as ERROR. Other
 * results reach listeners only when code calls notifyTunnistusResult. Subscriptions are held in a
 * CompositeDisposable, so a new flow or a dispose call cancels any pending update.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.tunnistus.TunnistusProduct;
import privirel.ng.data.tunnistus.TunnistusRedirectUrls;
import privirel.ng.data.tunnistus.TunnistusSession;
import privirel.ng.data.tunnistus.TunnistusUserInfo;
import privirel.ng.data.tunnistus.UserAddress;
import privirel.ng.mediamorph.data.BankData;
import privirel.ng.mediamorph.data.ServiceProduct;

public class TunnistusHandler {
    private List<TunnistusListener> listeners = new ArrayList<>();

    /**
     * Created on the first getInstance call and kept from then on; the listeners and pending
     * subscriptions live on it.
     */
    private static TunnistusHandler instance;
    private CompositeDisposable disposables = new CompositeDisposable();


    public static TunnistusHandler getInstance() {
        if (instance == null) {
            instance = new TunnistusHandler();
        }
        return instance;
    }

    public void addListener(TunnistusListener l) {
        listeners.add(l);
    }

    public void removeListener(TunnistusListener l) {
        listeners.remove(l);
    }

    /**
     * A disposed CompositeDisposable immediately disposes anything added to it later, so a fresh
     * one is installed to keep later doTunnistus calls working.
     */
    public void dispose() {
        disposables.dispose();
        disposables = new CompositeDisposable();
    }

    public void doTunnistus(Context context, BankData data, UserAddress address, ServiceProduct product) {
        Analytics.event("Tunnistus", "start").send();

        // Cancels an earlier session update still in flight, so only the latest flow can open a
        // web view or report an error.
        dispose();

        TunnistusProduct tunnistusProduct = null;
        // A product without a CRM product id sends a null product; the campaign id is optional and
        // passed as null when missing.
        if (product != null && product.getCrmProductId() != null) {
            String crmCampaignId = product.getCrmCampaignId() != null ? product.getCrmCampaignId().toString() : null;
            tunnistusProduct = new TunnistusProduct("crm_product", product.getCrmProductId().toString(), crmCampaignId);
        }

        TunnistusRedirectUrls redirectUrls = new TunnistusRedirectUrls(
                "x-elisaviihde://tunnistus-result/success",
                "x-elisaviihde://tunnistus-result/cancel",
                "x-elisaviihde://tunnistus-result/error"
        );
        TunnistusUserInfo userInfo = new TunnistusUserInfo(address);
        TunnistusSession tunnistusSession = new TunnistusSession(tunnistusProduct, redirectUrls, userInfo);

        // The web view opens only after the session update completes; on error nothing is opened
        // and listeners get an ERROR result.
        disposables.add(
                PrivirelApplication.getInstance().getUserAccountApi().updateTunnistusSession(tunnistusSession)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> ActivityUtil.openUrlToWebView(context, data.getUrl()),
                                (e) -> notifyTunnistusResult(TunnistusResult.ERROR))
        );
    }

    /**
     * Calls listeners in the order they were added; a listener added twice is called twice.
     */
    public void notifyTunnistusResult(TunnistusResult result) {
        for (TunnistusListener l : listeners) {
            l.onTunnistusResult(result);
        }
    }

    public enum TunnistusResult {
        SUCCESS, ERROR, CANCEL, PURCHASE_FAILURE
    }

    public interface TunnistusListener {
        void onTunnistusResult(TunnistusResult result);
    }

}
