package com.welvofen.privirel.ng.ui.model;

import android.os.Parcelable;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.Container;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Watchable;

/**
 * ViewModel-like class for creating generic rendering of Watchable and handling purchases.
 * @param <T>
 */
public interface WatchableModel<T> extends Parcelable {
    /**
     * Add this watchable's dimensions to given event.
     * @return event with dimensions added
     */
    Analytics.Event addDimensions(Analytics.Event event);

    /**
     * Get corresponding morph Watchable.
     * @return morph watchable
     */
    Watchable getWatchable();

    /**
     * Get the container that handles access to this watchable.
     * @return container for this watchable
     */
    Container getContainer();

    /**
     * Get list of purchasables that pair this watchable with purchasables list.
     * @return list of purchasables
     */
    List<Purchasable> getPurchasables();

    /**
     * Get list of purchasables for action button.
     * @return list of purchasables intended to be purchasable from the action button
     */
    Single<List<Purchasable>> getActionButtonPurchasables();

    /**
     * Whether the data needed for purchasing has been loaded.
     */
    boolean getHasAllData();

    /**
     * Update the subscribable to notify all observable listeners of possible progress.
     */
    Observable<T> update();

    /**
     * Like update, but refreshes even when data is already present.
     */
    Observable<T> forceUpdate();
}
