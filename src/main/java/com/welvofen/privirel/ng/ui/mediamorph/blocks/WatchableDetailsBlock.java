/*
 * Drives the RecyclerView adapter for a watchable's detail screen. The constructor gets a
 * WatchableDetailsModel shared through the activity's ViewModelProvider, subscribes to its row
 * list and cover image, and then calls initialize to start loading. Each new row list is diffed
 * against the held copy and dispatched to this adapter, and rows map to holder classes through the
 * ordinal of their Type. A cover image becomes the fragment background through
 * UpdateFragmentBackgroundInterface. On a first showing the block can select a requested season
 * and scroll to a requested episode; on restoration it signals readiness once initial data has
 * loaded. Subscriptions go into disposables, which stop() disposes before stopping the holders it
 * tracks.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.IdentifiableListDiffUtilCallback;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel;
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel.ViewHolderInfo;
import com.welvofen.privirel.ng.ui.picasso.transformations.BlurTransformation;
import com.welvofen.privirel.ng.ui.picasso.transformations.GradientTransformation;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableInformationBlock;

public class WatchableDetailsBlock extends BaseWatchableDetailsBlock {
    /**
     * Key of the metadata state inside this block's own bundle; the constructor reads it and
     * saveState writes it.
     */
    private static final String WATCHABLE_METADATA_STATE_BUNDLE_KEY = "watchable_metadata_state_bundle";

    private Bundle state = null;
    private final WatchableDetailsModel model;
    /**
     * Episode holders bound and not yet recycled, so stop() can reach the ones still on screen; a
     * set keeps a re-bound holder from being added twice.
     */
    private final Set<EpisodeViewHolder> episodeHolders = new HashSet<>();
    /**
     * The adapter's current rows; only update replaces them, so the diff always has the previous
     * list to compare with.
     */
    private final List<ViewHolderInfo> viewHolders = new ArrayList<>();
    private SectionReadyForLayoutInterface readyInterface;
    private UpdateFragmentBackgroundInterface updateBackgroundInterface;
    private final WatchableInformationBlock blockDefinition;
    private final ThemeEvaluator theme;
    /**
     * Main-looper handler used to defer scrolling to a later main-thread message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Container container;
    /**
     * The last holder created for each single-row type is kept only so stop() can stop it.
     */
    private WatchableDetailsViewHolder watchableDetailsViewHolder;
    private WatchableMetadataViewHolder watchableMetadataViewHolder;
    private Bundle metadataState;
    private WatchableSeasonsViewHolder watchableSeasonsViewHolder;
    private WatchableTabsViewHolder watchableTabsViewHolder;

    public WatchableDetailsBlock(WatchableInformationBlock blockDefinition,
                                 Container container,
                                 FragmentActivity activity,
                                 Bundle restorationBundle,
                                 SectionReadyForLayoutInterface readyInterface,
                                 UpdateFragmentBackgroundInterface backgroundInterface,
                                 ThemeDefinition configuredTheme,
                                 Watchable.WatchableContentEqualityComparator season,
                                 Watchable.WatchableContentEqualityComparator episode) {
        super(activity);

        this.readyInterface = readyInterface;
        this.updateBackgroundInterface = backgroundInterface;
        this.blockDefinition = blockDefinition;
        // Combines the app-configured theme with the theme of this block's definition.
        this.theme = new ThemeEvaluator(configuredTheme, blockDefinition.getTheme(), activity);
        this.container = container;

        // Look up view state from saved instance state, stored under the block ID.
        if (restorationBundle != null) {
            String id = blockDefinition.getId();
            // Per-block state is keyed by the block ID, the same key saveState writes under.
            Bundle blockState = restorationBundle.getBundle(id);

            if (blockState != null) {
                metadataState = blockState.getBundle(WATCHABLE_METADATA_STATE_BUNDLE_KEY);
            }
        }

        // Create view model, and subscribe for stuff
        model = new ViewModelProvider(activity).get(WatchableDetailsModel.class);

        // Forward view holder list changes from the model to the adapter.
        Disposable observeViewHolders = model.observeViewHolders().subscribe(this::update);
        // The model emits an Optional holding a Kotlin pair of bitmap and drawable; an empty
        // Optional is ignored.
        Disposable updateCover = model.observeCoverImage()
                .subscribe(pair -> pair.ifPresent(kotlinPair -> updateCover((Bitmap) kotlinPair.getFirst(), (Drawable) kotlinPair.getSecond())));
        disposables.addAll(observeViewHolders, updateCover);

        // A null restoration bundle means the screen is shown for the first time, so
        // a) select the given season, if defined, and
        // b) scroll to the given episode once it is present in the selected season.

        // a
        boolean notRestoration = restorationBundle == null;
        // A restored screen keeps the selection the model already holds, so only a first showing
        // selects the season.
        if (season != null && notRestoration) {
            model.selectSeason(season);
        }

        // b
        if (season != null && episode != null && notRestoration) {
            // Waits until the selected season content-equals the requested one and the row list
            // holds at least one episode; firstOrError takes that single match, so the scroll and
            // highlight happen at most once, and any error is dropped.
            Disposable scrollToEpisode = Observable
                    .combineLatest(
                            model.observeSelectedSeason(),
                            model.observeViewHolders(),
                            (selectedSeason, holders) -> new Pair<Optional<Watchable>, List<ViewHolderInfo>>(selectedSeason, holders))
                    .map(pair -> new Pair<Watchable, List<ViewHolderInfo>>(pair.first.orElse(null), pair.second))
                    .filter(pair -> season.contentEquals(pair.first)
                            && pair.second.stream().anyMatch(info -> info.getType() == ViewHolderInfo.Type.EPISODE)) // there must be at least one episode present. (Lazy loading may happen, and the season data is updated before the episode data..)
                    .firstOrError()
                    .subscribe(pair -> {
                        // Linear search for the first row whose data content-equals the requested
                        // episode; -1 means no such row, and nothing is done.
                        int index = -1;
                        for (int i = 0; i < pair.second.size(); ++i) {
                            ViewHolderInfo info = pair.second.get(i);

                            if (episode.contentEquals(info.getData())) {
                                index = i;
                                break;
                            }
                        }

                        // try to scroll and, if there's an actual index
                        if (index >= 0) {
                            int finalIndex = index;
                            // Posting defers the scroll to a later main-thread message, after the
                            // current emission has been handled.
                            handler.post(() -> scrollToPosition(finalIndex));

                            ViewHolderInfo info = pair.second.get(finalIndex);

                            if (info.getData() != null) {
                                // Highlighting is skipped for a matched row that carries no data.
                                model.highlightEpisode(info.getData());
                            }
                        }
                    }, throwable -> {
                        // ignore
                    });

            disposables.add(scrollToEpisode);
        }

        // When restoring, notify the ready interface once the initial data has loaded.
        if (restorationBundle != null) {
            // Only the first emission of initial-data-loaded calls readyForLayout; later emissions
            // are not seen.
            Disposable waitForReadyToSendScreenName = model.observeInitialDataHasLoaded()
                    .firstOrError()
                    .subscribe(next -> {
                        readyInterface.readyForLayout();
                    }, (throwable) -> {
                        // ignore
                    });

            disposables.add(waitForReadyToSendScreenName);
        }

        // start loading data
        int screenWidth = UiUtility.getScreenWidth(activity);
        // A non-positive screen width falls back to 1920, e.g. 0 becomes 1920, while 1080 is
        // passed through.
        int width = screenWidth <= 0 ? 1920 : screenWidth;
        model.initialize(blockDefinition, container, width, theme);
    }

    /**
     * Takes the first watchable the model emits, uses its name as the screen name, stores it on
     * the container when there is one, and logs a browsing view with the given position; errors
     * are dropped.
     */
    public void sectionShownToUser(Integer position) {
        Disposable disposable = model.observeWatchable()
                .firstOrError()
                .subscribe(watchable -> {
                    String screenName = watchable.get().getName();
                    if (container != null) {
                        container.setScreenName(screenName);
                    }
                    PrivirelAnalytics.INSTANCE.getBrowsing().logContentBrowsingView(screenName, AnalyticsHelpers.createPrivirelContainer(container), position);
                }, throwable -> {
                    // ignore
                });
        disposables.add(disposable);
    }

    /**
     * Sets the fragment background from a cover bitmap at most once, because the interface
     * reference is cleared after use.
     */
    private void onSetBitmap(Bitmap bitmap) {
        // When view model emits bitmap, if this block no longer exists,
        // just do nothing.
        if (updateBackgroundInterface == null) {
            return;
        }

        Configuration configuration = activity.getResources().getConfiguration();
        // The flag is true in landscape orientation, which selects the gradient path with alpha
        // 0.8; otherwise the bitmap is blurred and alpha is 0.4.
        boolean portrait = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        float alpha = portrait ? 0.8f : 0.4f;

        if (portrait) {
            // The provider defers the gradient until the receiver knows the target width and
            // height; each call copies the bitmap and converts the dp values with the current
            // display metrics.
            DrawableProvider provider = (width, height) -> {
                // The theme's neutral colour wins; without it the app resource colour is used.
                @ColorInt int primaryColor = theme.hasColor(ThemeDefinition.Color.NEUTRAL) ?
                        theme.getColor(ThemeDefinition.Color.NEUTRAL) :
                        activity.getResources().getColor(R.color.neutral);
                float gradientStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,activity.getResources().getDisplayMetrics());
                float gradientHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 768, activity.getResources().getDisplayMetrics());
                float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 671, activity.getResources().getDisplayMetrics());
                float gradientHeightD = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 412, activity.getResources().getDisplayMetrics());

                // The gradient is drawn on a copy, so the bitmap emitted by the model is not
                // handed to the transformation.
                Bitmap transformedBitmap = GradientTransformation.transform(bitmap.copy(bitmap.getConfig(), bitmap.isMutable()), primaryColor, gradientStart, gradientHeight, cornerRadius, gradientHeightD, width, height);
                return new BitmapDrawable(activity.getResources(), transformedBitmap);
            };
            updateBackgroundInterface.updateBackground(provider, alpha, scaleType);
        } else {
            // The blur is applied eagerly to a copy, once, instead of per requested size.
            Bitmap transformedBitmap = new BlurTransformation(activity, 25, 8, 0)
                    .transform(bitmap.copy(bitmap.getConfig(), bitmap.isMutable()));
            updateBackgroundInterface.updateBackground(new BitmapDrawable(activity.getResources(), transformedBitmap), alpha, scaleType);
        }

        // Clearing the reference makes every later cover emission return early.
        updateBackgroundInterface = null;
    }

    /**
     * A drawable cover is applied only in landscape orientation, and the interface reference stays
     * set, so a later cover can still replace it.
     */
    private void onSetDrawable(Drawable bitmap) {
        if (updateBackgroundInterface == null) {
            return;
        }

        Configuration configuration = activity.getResources().getConfiguration();
        boolean portrait = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        float alpha = portrait ? 0.8f : 0.4f;

        if (portrait) {
            updateBackgroundInterface.updateBackground(bitmap, alpha, scaleType);
        }
    }

    private void update(List<ViewHolderInfo> newList) {
        // The diff must be computed before the old rows are cleared; afterwards there would be
        // nothing to compare against.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new IdentifiableListDiffUtilCallback(viewHolders, newList));
        viewHolders.clear();
        viewHolders.addAll(newList);
        // Turns the diff into item-level insert, remove, move and change notifications on this
        // adapter.
        result.dispatchUpdatesTo(this);
    }

    /**
     * A bitmap takes precedence over a drawable; when both are null nothing changes.
     */
    private void updateCover(Bitmap bitmap, Drawable drawable) {
        if (bitmap != null) {
            onSetBitmap(bitmap);
        } else if (drawable != null) {
            onSetDrawable(drawable);
        }
    }

    @Override
    public int getItemCount() {
        return viewHolders.size();
    }

    @Override
    public int getItemViewType(int position) {
        ViewHolderInfo info = viewHolders.get(position);
        // component1 is the row's Type; its ordinal is the view type, which onCreateViewHolder
        // turns back into a Type.
        return info.component1().ordinal();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Tags the item view with its adapter position under R.id.item_position.
        holder.itemView.setTag(R.id.item_position, position);

        if (holder instanceof WatchableDetailsViewHolder) {
            ((WatchableDetailsViewHolder)holder).ensureListeningToModel();
        } else if (holder instanceof WatchableMetadataViewHolder) {
            ((WatchableMetadataViewHolder)holder).bind();
        } else if (holder instanceof EpisodeViewHolder) {
            ViewHolderInfo info = viewHolders.get(position);
            EpisodeViewHolder episodeViewHolder = (EpisodeViewHolder)holder;

            episodeHolders.add(episodeViewHolder);
            episodeViewHolder.update(info.getData());

            // load more episodes when within 10 items of the end
            if (viewHolders.size() < position + 10) {
                // Fires when position + 10 exceeds the row count: with 30 rows, position 21
                // triggers (30 < 31) but 20 does not (30 < 30 is false); every qualifying bind
                // calls it again.
                model.loadMoreEpisodes();
            }

            int margin;

            // The first episode of a run, at position 0 or after a non-episode row, gets a 32dp
            // top margin; each following episode gets 8dp.
            if (position == 0 || viewHolders.get(position - 1).component1() != ViewHolderInfo.Type.EPISODE) {
                margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, episodeViewHolder.itemView.getResources().getDisplayMetrics());
            } else {
                margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, episodeViewHolder.itemView.getResources().getDisplayMetrics());
            }

            ViewGroup.LayoutParams params = episodeViewHolder.itemView.getLayoutParams();

            // Only margin layout params are adjusted, keeping their left, right and bottom
            // margins.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMargins(((ViewGroup.MarginLayoutParams) params).leftMargin, margin, ((ViewGroup.MarginLayoutParams) params).rightMargin, ((ViewGroup.MarginLayoutParams) params).bottomMargin);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Reverses the ordinal from getItemViewType; both must keep using the same enum order.
        ViewHolderInfo.Type type = ViewHolderInfo.Type.values()[viewType];

        if (type == ViewHolderInfo.Type.DETAILS) {
            View result = inflater.inflate(R.layout.watchable_details_layout, parent, false);
            // Stored for stop(); a later inflation of this type replaces the reference.
            watchableDetailsViewHolder = new WatchableDetailsViewHolder(result, theme, model, model.getContainer());
            return watchableDetailsViewHolder;
        } else if (type == ViewHolderInfo.Type.METADATA) {
            return watchableMetadataViewHolder = new WatchableMetadataViewHolder(inflater.inflate(R.layout.watchable_details_metadata, parent,false), theme, model);
        } else if (type == ViewHolderInfo.Type.SEASONS) {
            return watchableSeasonsViewHolder = new WatchableSeasonsViewHolder(inflater.inflate(R.layout.watchable_details_seasons, parent,false), theme, model);
        } else if (type == ViewHolderInfo.Type.EPISODE) {
            View root = inflater.inflate(R.layout.episode_details_layout, parent, false);
            // Episode holders are not stored here; onBindViewHolder tracks them instead.
            return new EpisodeViewHolder(root, theme, container, model);
        } else if (type == ViewHolderInfo.Type.TABS) {
            return watchableTabsViewHolder = new WatchableTabsViewHolder(inflater.inflate(R.layout.watchable_details_tabs, parent,false), theme, model);
        }

        // Any other type gets a loading progress bar row.
        RelativeLayout loadingHolder = (RelativeLayout)inflater.inflate(R.layout.loading_progress_bar, parent, false);
        return new GenericViewHolder(loadingHolder);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Stops a holder's work when its view is recycled.
        if (holder instanceof WatchableDetailsBase) {
            ((WatchableDetailsBase)holder).stop();
        } else if (holder instanceof EpisodeViewHolder) {
            EpisodeViewHolder episodeViewHolder = (EpisodeViewHolder)holder;

            // Removal from the set comes first, so stop() will not reach this holder again.
            episodeHolders.remove(episodeViewHolder);
            episodeViewHolder.stop();
        }
    }

    @Override
    public void saveState(Bundle instanceState) {
        Bundle state = new Bundle();
        Bundle metadataState = null;

        // With a metadata holder an empty bundle is stored under the metadata key; otherwise the
        // bundle in the state field is carried over when that field is set.
        if (watchableMetadataViewHolder != null) {
            metadataState = new Bundle();
            state.putBundle(WATCHABLE_METADATA_STATE_BUNDLE_KEY, metadataState);
        } else if (this.state != null) {
            metadataState = this.state.getBundle(WATCHABLE_METADATA_STATE_BUNDLE_KEY);
            state.putBundle(WATCHABLE_METADATA_STATE_BUNDLE_KEY, metadataState);
        }

        // Written under the block ID, which is the key the constructor reads on restoration.
        instanceState.putBundle(blockDefinition.getId(), state);
    }

    @Override
    public void stop() {
        super.stop();
        // Disposing first means no further model emission reaches the holders being stopped below.
        disposables.dispose();

        if (watchableDetailsViewHolder != null) {
            watchableDetailsViewHolder.stop();
        }

        for (EpisodeViewHolder holder : episodeHolders) {
            holder.stop();
        }

        // The set is emptied once every tracked episode holder has been stopped.
        episodeHolders.clear();

        if (watchableSeasonsViewHolder != null) {
            watchableSeasonsViewHolder.stop();
        }

        if (watchableMetadataViewHolder != null) {
            watchableMetadataViewHolder.stop();
        }

        if (watchableTabsViewHolder != null) {
            watchableTabsViewHolder.stop();
        }
    }

    public void updateEpisodeBookmarks() { model.updateEpisodeBookmarks(); }

    /**
     * Callback fired when a restored block's initial data has loaded.
     */
    public interface SectionReadyForLayoutInterface {
        void readyForLayout();
    }

    /**
     * Either a size-dependent provider or a ready drawable, each with the alpha and scale type to
     * apply.
     */
    public interface UpdateFragmentBackgroundInterface {
        void updateBackground(DrawableProvider builder, float alpha, ImageView.ScaleType type);
        void updateBackground(Drawable source, float alpha, ImageView.ScaleType type);
    }

    /**
     * Lets the background receiver build a drawable for the size it actually has.
     */
    public interface DrawableProvider {
        Drawable provideDrawableForSize(float width, float height);
    }
}
