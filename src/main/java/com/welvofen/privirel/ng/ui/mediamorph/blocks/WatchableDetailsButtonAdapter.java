/*
 * Supplies the action buttons of a watchable details view as a RecyclerView adapter whose rows
 * come from several fields, not from one list: playback, download, one row per purchasable, one
 * combined service row, favorite and trailer, in that order. getItemCount sums those parts, and
 * getItemViewType maps a position back to a numeric type, which onBindViewHolder uses to pick the
 * holder's update call and listener. The click listeners read the watchable and container fields,
 * then open the purchase screen, open the player for a trailer, or toggle the favorite through the
 * user-preferences API.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.model.model.WatchablePurchaseModelInitParams;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;

import privirel.model.Utility;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

/**
 * Adapter for the action buttons of the watchable details view.
 */
public class WatchableDetailsButtonAdapter extends RecyclerView.Adapter<WatchableButtonViewHolder> {

    /**
     * A non-null video adds the playback row, and setVideo also derives hasDownload from it.
     */
    private Video video = null;
    private boolean hasDownload = false;
    private WatchableTrailer trailer = null;
    private Watchable watchable = null;
    private Container container = null;
    /**
     * Each purchasable gets its own row, while all service purchasables share a single row.
     */
    private final ArrayList<Purchasable> purchasables = new ArrayList<>();
    private final ArrayList<Purchasable> servicePurchasables = new ArrayList<>();
    private boolean useSmallButtons;
    /**
     * Null hides the favorite row; true or false is the current favorite state shown.
     */
    private Boolean favoriteStatus = null;
    private ThemeEvaluator theme;

    public WatchableDetailsButtonAdapter(boolean useSmallButtons, ThemeEvaluator theme) {
        this.useSmallButtons = useSmallButtons;
        this.theme = theme;
    }

    /**
     * Builds purchase parameters from the watchable and container and opens PurchaseActivity;
     * setWatchable must have been called before a click.
     */
    private final View.OnClickListener purchaseButtonClickListener = view -> {
        Context context = view.getContext();
        Intent intent = new Intent(context, PurchaseActivity.class);

        WatchablePurchaseModelInitParams params = new WatchablePurchaseModelInitParams(watchable.getSelf().getHref(), new ArrayList<>(), AnalyticsHelpers.createProductProperties(watchable), AnalyticsHelpers.getDimensions(watchable, container), watchable.getOnlineUrl(), null);
        intent.putExtra("params", params);

        context.startActivity(intent);
    };
    private View.OnClickListener playbackListener = null;
    private View.OnClickListener downloadListener = null;
    private final View.OnClickListener favoriteClickListener = view -> {
        // The view's tag holds the favorite state at bind time: true sends a remove request, false
        // sends a set request.
        boolean favorite = (boolean)view.getTag();
        PrivirelApplication application = PrivirelApplication.getInstance();
        UserPrefsAPI userprefsapi = application.getUserPrefsApi();
        String id = String.valueOf(watchable.getId());
        String type = watchable.getSourceType();
        Completable request = favorite ? userprefsapi.removeFavorite(id, type) : userprefsapi.setFavorite(id, type);
        String screenName = AnalyticsHelpers.getScreenName(container, watchable);

        // Analytics are sent when the request is built, before its result is known.
        AnalyticsHelpers.sendFavoriteAnalytics(favorite, screenName, container, watchable);

        request
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // Only a successful request flips the stored state; on error it stays as it
                    // was.
                    favoriteStatus = !favorite;
                    // Same position formula as getItemViewType: with 7 rows and a trailer, the
                    // favorite row is 7 - 1 - 1 = 5.
                    int index = getItemCount() - 1 - (trailer == null ? 0 : 1);
                    notifyItemChanged(index);
                }, throwable -> {
                    // ignore
                });
    };
    private View.OnClickListener trailerClickListener = view -> {
        // The tag holds the trailer; a view without one does nothing.
        WatchableTrailer trailer = (WatchableTrailer) view.getTag();
        if (trailer != null) {
            PlayerHelper.openPlayablePlayer(trailer, container, view.getContext());
        }
    };

    public void addServicePurchasable(Purchasable purchasable) {
        // Ignores null and purchasables without a service, and adds a service at most once,
        // compared by equals.
        if (purchasable != null && !Utility.isEmpty(purchasable.getEntertainmentService())) {
            // if the given service is already in the array, no-op
            for (Purchasable item : servicePurchasables) {
                if (purchasable.getEntertainmentService().equals(item.getEntertainmentService())) {
                    return;
                }
            }

            servicePurchasables.add(purchasable);
            notifyDataSetChanged();
        }
    }

    public void clearServicePurchasables() {
        servicePurchasables.clear();
    }

    @Override
    public int getItemCount() {
        // Example: a video with download links, 2 purchasables, 3 service purchasables, a known
        // favorite state and a trailer give 1 + 1 + 2 + 1 + 1 + 1 = 7 rows.
        return (video != null ? 1 : 0) + (hasDownload ? 1 : 0) + purchasables.size()
                + (servicePurchasables.size() >= 1 ? 1 : 0)
                + (favoriteStatus != null ? 1 : 0) + (trailer != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Position relative to the purchasables, after the playback row if there is one.
        int videoIndex = position - (video != null ? 1 : 0);

        if (video != null && position == 0) {
            // Types: 1 playback, 5 download, 0 favorite, 4 trailer, 2 purchasable, 3 service row.
            return 1;
        } else if (hasDownload && position == 1) {
            return 5;
        } else if (favoriteStatus != null && position == (getItemCount() - 1 - (trailer != null ? 1 : 0))) {
            // Favorite sits last, or second to last when a trailer follows it.
            return 0;
        } else if (trailer != null && position == getItemCount() - 1) {
            return 4;
        } else if (videoIndex < purchasables.size()) {
            return 2;
        }

        // Any remaining position belongs to the single combined service row.
        return 3;
    }

    public int getSpanSizeForPosition(int position) {
        int viewType = getItemViewType(position);

        // The playback button spans 2 columns and every other button spans 1.
        if (viewType == 1) {
            return 2;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull WatchableButtonViewHolder holder, int position) {
        int videoIndex = position - (video != null ? 1 : 0);
        int viewType = getItemViewType(position);

        // Each type binds its own data with its own listener through one holder class.
        if (viewType == 1) {
            holder.update(video, playbackListener);
        } else if (viewType == 2) {
            holder.updateVodHolder(purchasables.get(videoIndex), null, purchaseButtonClickListener, watchable);
        } else if (viewType == 3) {
            holder.updateSvodHolder(servicePurchasables, purchaseButtonClickListener);
        } else if (viewType == 0) {
            holder.update(favoriteStatus, favoriteClickListener);
        } else if (viewType == 5) {
            holder.update(watchable, downloadListener);
        } else if (viewType == 4) {
            holder.update(trailer, trailerClickListener);
        }
    }

    @NonNull
    @Override
    public WatchableButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every view type is built by the same factory call; the bind step alone sets what the
        // button shows.
        return WatchableDetailsButtonFactory.getViewHolder(parent, useSmallButtons, theme);
    }

    public void setPlaybackListener(View.OnClickListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public void setVideo(Video video) {
        this.video = video;
        // A download row exists only with a video that has non-empty download links.
        hasDownload = video != null && !Utility.isEmpty(video.getDownloadLinks());
        notifyDataSetChanged();
    }

    public void setWatchable(Watchable watchable) {
        this.watchable = watchable;
    }
}
