/*
 * Loads a user's account data for the subscriptions screen and republishes it through
 * BehaviorSubjects. Each subject is seeded with an empty list, an empty status or a blank
 * Contract, so observers get a value at once. refreshSubscriptions fetches subscriptions, devices
 * and products in one call and the contract in a second. refreshAll also fetches two partner
 * account statuses and builds the pipeline that combines subscriptions, products and contract
 * through filterProducts into the list exposed by observeProducts. Failed or skipped fetches leave
 * the last value in place, and the Rx handles go into a shared CompositeDisposable that onCleared
 * clears.
 */
package com.welvofen.privirel.ng.ui.subscriptions;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.welvofen.privirel.ng.model.PartnerActivationUtil;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.SerialDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.partnerapi.AccountStatus;
import privirel.ng.data.partnerapi.EmptyAccountStatus;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.data.Contract;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.Device;
import privirel.ng.mediamorph.data.Service;
import privirel.ng.mediamorph.data.SubscribedCrmProduct;

public class SubscriptionsViewModel extends ViewModel {
    private static final String TAG = "SubscriptionsViewModel";
    /**
     * Each subject keeps its latest value, and a new subscriber receives that value first, so a
     * screen that attaches late still renders current data.
     */
    private final Subject subscribedProductsSubject = BehaviorSubject.createDefault(new ArrayList<>());
    private final Subject devicesSubject = BehaviorSubject.createDefault(new ArrayList<>());
    private final Subject evvAccountStatusSubject = BehaviorSubject.createDefault(new EmptyAccountStatus());
    private final Subject maxAccountStatusSubject = BehaviorSubject.createDefault(new EmptyAccountStatus());
    private final Subject contractSubject = BehaviorSubject.createDefault(new Contract());
    private final Subject productsSubject = BehaviorSubject.createDefault(new ArrayList<>());
    /**
     * Fed only by the pipeline built in refreshAll; the unfiltered catalogue lives in
     * productsSubject.
     */
    private final Subject filteredProductsSubject = BehaviorSubject.createDefault(new ArrayList<>());

    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Holds at most one product pipeline: setting a new one disposes the one it replaces.
     */
    private final SerialDisposable productsPipeline = new SerialDisposable();

    /**
     * Returns a new list and leaves productsList unchanged; apart from its arguments, only the
     * NetPVR flag read from CredentialManager affects the result. Expects CrmProduct elements in
     * productsList and SubscribedCrmProduct elements in subscribedProducts.
     */
    private List filterProducts(List productsList, List subscribedProducts, Contract contract, Context context) {
        // Filter out products that should not be shown and reorder the rest
        boolean useNetPvr = CredentialManager.getInstance(context).useNetPvr();

        // The first pass drops products that need platform selection or carry customizable
        // channels and collects the rest into an intermediate list, which the second stream
        // continues from. A product with channel data but a customizable count of zero is kept.
        return (List) ((List) productsList.stream()
                // Filter products which required additional selection and channel packages
                .filter(product -> ((CrmProduct) product).getRequiresPlatformSelection() == false)
                .filter(product -> ((CrmProduct) product).getChannelData() == null
                        || ((CrmProduct) product).getChannelData().getCustomizableChannelCount() == 0)
                .collect(Collectors.toCollection(ArrayList<CrmProduct>::new)))
                .stream()

                // NetPVR-filtering
                .filter(product -> {
                    CrmProduct p = (CrmProduct) product;
                    Integer methodId = p.getCrmProductId();
                    // Products 7290 and 17352 are allowed only when using NetPvr
                    if (!useNetPvr && (methodId == 7290 || methodId == 17352)) {
                        return false;
                    }
                    // Products 17363 and 17484 are allowed only when not using NetPvr
                    if (useNetPvr && (methodId == 17363 || methodId == 17484)) {
                        return false;
                    }
                    return true;
                })

                // Hide product 3128 if we have a contract
                .filter(product -> {
                    CrmProduct p = (CrmProduct) product;
                    return p.getCrmProductId() != 3128 || !contract.hasAnyContract();
                })

                // filter subscribed products
                .filter(product -> !subscribedProducts.stream()
                        .anyMatch(p -> ((CrmProduct) product).getCrmProductId().equals(((SubscribedCrmProduct) p).getCrmProductId())))

                // FINALLY, reorder the list: conflicting, platform-selection and NetPVR products go last
                .sorted(
                        (a, b) -> {
                            CrmProduct crmA = (CrmProduct) a;
                            CrmProduct crmB = (CrmProduct) b;

                            // A product counts as conflicting when its mutually exclusive set
                            // shares at least one entry with the set of any subscribed product.
                            boolean aExcludingMatch = subscribedProducts.stream().anyMatch(
                                    (plan) -> CollectionUtils.intersection(crmA.getMutuallyExclusiveProducts(), ((SubscribedCrmProduct) plan).getMutuallyExclusiveProducts()).size() > 0);
                            boolean bExcludingMatch = subscribedProducts.stream().anyMatch(
                                    (plan) -> CollectionUtils.intersection(crmB.getMutuallyExclusiveProducts(), ((SubscribedCrmProduct) plan).getMutuallyExclusiveProducts()).size() > 0);

                            // Ranks each product, and lower ranks sort first. For example, a
                            // product that needs a NetPVR service and has no conflict ranks 1, a
                            // product conflicting with a subscription ranks 3, and a plain product
                            // (0) comes before both. The stream sort is stable, so products with
                            // equal rank keep their catalogue order.
                            int a1 = aExcludingMatch ? 3
                                    : crmA.getRequiresPlatformSelection() ? 2
                                    : crmA.getRequiresNetpvrService() ? 1
                                    : 0;

                            int a2 = bExcludingMatch ? 3
                                    : crmB.getRequiresPlatformSelection() ? 2
                                    : crmB.getRequiresNetpvrService() ? 1
                                    : 0;

                            return Integer.compare(a1, a2);
                        }).collect(Collectors.toCollection(ArrayList<CrmProduct>::new));
    }

    public Observable<Contract> observeContract() {
        return contractSubject;
    }

    public Observable<List<Device>> observeDevices() {
        return devicesSubject;
    }

    public Observable<AccountStatus> observeEvvAccountStatus() {
        return evvAccountStatusSubject;
    }

    public Observable<List<CrmProduct>> observeProducts() {
        return filteredProductsSubject;
    }

    public Observable<List<SubscribedCrmProduct>> observeSubscribedProducts() {
        return subscribedProductsSubject;
    }

    public Observable<AccountStatus> observerMaxAccountStatus() {
        return maxAccountStatusSubject;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposes every subscription added by the refresh methods, including the current product
        // pipeline, so no subject is fed after the ViewModel goes away.
        disposable.clear();
    }

    /**
     * Every call adds new subscriptions to the composite without removing earlier ones. Calling
     * this again replaces the earlier product pipeline that writes to filteredProductsSubject.
     */
    public void refreshAll(Context context) {
        // Refresh everything at once
        refreshSubscriptions();

        // Optional lets the logged-out case complete without an error and without pushing
        // anything, so the subject keeps its previous or default status.
        Disposable evvDisposable = Single.defer(() -> { // defer so credentials are checked at subscribe
            if (CredentialManager.getInstance(context).hasCredentials()) {
                return PartnerActivationUtil
                        .getActivationStatusFor(context, Service.viaplay, true)
                        .map(x -> Optional.of(x));
            } else {
                return Single.just(Optional.empty()); // If not logged in
            }
        }).subscribe(status -> status.ifPresent(evvAccountStatusSubject::onNext),
                (error) -> {
                    // Errors are only logged and reported; the EVV subject keeps its last value
                    // and no retry follows.
                    Utility.Log.e(TAG, "Could not get evv account status", error);
                    FirebaseCrashlytics.getInstance().recordException(error);
                });

        // Same flow as the call above, for the second partner service, feeding
        // maxAccountStatusSubject.
        Disposable maxDisposable = Single.defer(() -> { // defer so credentials are checked at subscribe
            if (CredentialManager.getInstance(context).hasCredentials()) {
                return PartnerActivationUtil
                        .getActivationStatusFor(context, Service.wbd, true)
                        .map(x -> Optional.of(x));
            } else {
                return Single.just(Optional.empty()); // If not logged in
            }
        }).subscribe(status -> status.ifPresent(maxAccountStatusSubject::onNext),
                (error) -> {
                    Utility.Log.e(TAG, "Could not get hbo max account status", error);
                    FirebaseCrashlytics.getInstance().recordException(error);
                });

                // These are nested switchMaps over BehaviorSubjects. Every new subscriptions value
                // subscribes again to products and contract and drops the earlier inner streams.
                Observable productListObservable =
                        subscribedProductsSubject.switchMap(subscribedProducts ->
                                productsSubject.switchMap(products -> contractSubject.map(contract ->
                                    filterProducts((List) products, (List) subscribedProducts, (Contract) contract, context)
                                ))
                        );

                // Every subject already holds a value, so this fires as soon as it subscribes:
                // with the empty defaults on a first run, or with whatever data earlier fetches
                // left behind.
                Disposable productsDisposable = productListObservable
                        .subscribe((list) -> {
                            filteredProductsSubject.onNext(list);
                        });
                // Passing the handle through the SerialDisposable disposes the pipeline from an
                // earlier refreshAll call, so only one pipeline writes to filteredProductsSubject.
                productsPipeline.set(productsDisposable);

        // Adding the SerialDisposable itself, rather than productsDisposable, lets clearing the
        // composite stop whichever pipeline is current.
        disposable.addAll(
                evvDisposable,
                maxDisposable,
                productsPipeline
        );
    }

    public void refreshSubscriptions() {
        // Uses the application-wide API and the application context rather than a caller's
        // context, so this can run on its own without refreshAll.
        UserAccountAPI uai = PrivirelApplication.getInstance().getUserAccountApi();
        Disposable crmDisposable = uai.getAccountCrmProductsAndSubscriptions().subscribe(
                response -> {
                    // Order matters for the product pipeline. A new subscriptions value
                    // re-subscribes to productsSubject, which replays the old products. So
                    // filterProducts runs once with the new subscriptions and the old products,
                    // then again when the new products arrive two lines below.
                    subscribedProductsSubject.onNext(response.getSubscriptions());
                    devicesSubject.onNext(response.getDevices());
                    productsSubject.onNext(response.getProducts());
                },
                error -> {
                    Utility.Log.e(TAG, "Could not get products and subscriptions", error);
                    FirebaseCrashlytics.getInstance().recordException(error);
                }
        );

        // The contract is fetched separately; when it arrives, contractSubject's emission alone
        // makes the pipeline filter again against the current subscriptions and products.
        final Disposable contractDisposable = Single.defer(() -> {
            if (CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials()) {
                return uai.getUserPrivirelContract().map(x -> Optional.of(x));
            } else {
                return Single.just(Optional.empty()); // If not logged in
            }
        }).subscribe(
                result -> result.ifPresent(contractSubject::onNext),
                error -> {
                    Utility.Log.e(TAG, "Could not get contract", error);
                    FirebaseCrashlytics.getInstance().recordException(error);
                }
        );

        disposable.addAll(
                crmDisposable,
                contractDisposable
        );
    }

}
