/*
 * Purchase model for one watchable that may be bought through several purchasables. Most getters
 * delegate to the wrapped WatchableModel and fall back to the purchasables field only when no
 * model is set. update subscribes to the model's update or forceUpdate stream and turns each
 * emission into a re-emission of this object through a BehaviorSubject, so UI code observes one
 * stream however often it calls update. getContentfulPurchasables merges the watchable's own
 * purchasables with the action button purchasables.
 */
package com.welvofen.privirel.ng.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.CustomDimension;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.ServiceProduct;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Purchase model for single entity purchases only.
 */
public class WatchablePurchaseModel implements PurchaseModel {

    private List<Purchasable> purchasables;
    private WatchableModel<?> model;
    private boolean hasAllData;
    private Disposable disposable;
    /**
     * Seeded with this, so each new subscriber immediately receives the current model before any
     * refresh finishes.
     */
    private Subject<PurchaseModel> onUpdateSubject = BehaviorSubject.createDefault(this);

    public WatchablePurchaseModel(WatchableModel<?> model) {
        this.model = model;
        hasAllData = false;
    }

    @Override
    public Observable<PurchaseModel> update(boolean forced) {
        // A new subscription to the model starts only when none exists, the previous one reports
        // disposed, or forced is true. Otherwise repeated calls share the running subscription and
        // just return the subject.
        if (disposable == null || disposable.isDisposed() || forced) {
            if (disposable != null) {
                // Disposing first stops the earlier update stream from emitting alongside the new
                // forced one.
                disposable.dispose();
                disposable = null;
            }
            disposable = (forced ? model.forceUpdate() : model.update())
                    .subscribe(result -> {
                        onUpdateSubject.onNext(this);
                    });
        }

        return onUpdateSubject;
    }

    @Override
    public boolean hasMultipleChoices() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return Utility.isEmpty(getPurchasables());
    }

    @Override
    public String getName() {
        Watchable watchable = getWatchable();
        return watchable != null ? watchable.getName() : null;
    }

    @Override
    public boolean hasAllData() {
        return model.getHasAllData();
    }

    @Override
    public Map<CustomDimension, String> getPaymentDimensions() {
        return model != null ? AnalyticsHelpers.getDimensions(model.getWatchable(), model.getContainer()) : null;
    }

    public List<Purchasable> getPurchasables() {
        WatchableModel<?> model = this.model;
        return model != null ? model.getPurchasables() : purchasables;
    }

    @Override
    public Watchable getWatchable() {
        WatchableModel<?> model = this.model;
        return model != null ? model.getWatchable() : null;
    }

    @Override
    public Single<List<? extends ServiceProduct>> getContentfulPurchasables() {
        WatchableModel<?> model = this.model;
        if(model != null) {
            // Example: watchable purchasables [A, B], where only B has an entertainment service,
            // and action buttons [X, Y] give [A, X, Y]. If no purchasable has a service, the
            // result is [A, B] and the action buttons are dropped. An empty action button list
            // returns the watchable purchasables unchanged.
            return Single.zip(model.getWatchable().getPurchasables(), model.getActionButtonPurchasables(), (models, actionButtons) -> {
                if (Utility.isEmpty(actionButtons)) {
                    return models;
                }

                // Purchasables with an entertainment service are replaced by the action button purchasables
                List<Purchasable> purchasables = new ArrayList<>();
                boolean needActionButton = false;
                for (Purchasable purchasable : models) {
                    needActionButton = needActionButton ||
                            (purchasable.getEntertainmentService() != null);
                    if (purchasable.getEntertainmentService() == null) {
                        purchasables.add(purchasable);
                    }
                }

                if (needActionButton) {
                    purchasables.addAll(actionButtons);
                }

                return purchasables;
            });
        }

        return Single.just(purchasables);
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The disposable is not parcelled, so
     * a restored model subscribes afresh on its first update call, and its subject is recreated,
     * seeded with the new instance.
     */
    protected WatchablePurchaseModel(Parcel in) {
        this.purchasables = new ArrayList<Purchasable>();
        in.readList(this.purchasables, Purchasable.class.getClassLoader());
        this.model = in.readParcelable(WatchableModel.class.getClassLoader());
        this.hasAllData = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.purchasables);
        dest.writeParcelable(this.model, flags);
        dest.writeByte(this.hasAllData ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WatchablePurchaseModel> CREATOR = new Parcelable.Creator<WatchablePurchaseModel>() {
        @Override
        public WatchablePurchaseModel createFromParcel(Parcel source) {
            return new WatchablePurchaseModel(source);
        }

        @Override
        public WatchablePurchaseModel[] newArray(int size) {
            return new WatchablePurchaseModel[size];
        }
    };
}
