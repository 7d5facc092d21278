/*
 * Shows a horizontal stripe of watchable items in a RecyclerView, fed page by page from a
 * PagingResource, with an optional spinner row while a page loads and an optional trailing "see
 * all" details tile. setContent subscribes to the resource, and each emitted list is diffed into
 * data by setData on the main thread. onBindViewHolder fills cover image, channel logo, progress
 * bar and text, and asks for the next page when binding gets close to the end. Rows with positions
 * past the data are the spinner or the details tile, chosen by getItemViewType from the loading
 * flag and detailsViewDefinition. stop disposes the subscriptions when the host no longer needs
 * updates.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.IdentifiableListDiffUtilCallback;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ng.ui.vod.VodUtil;
import com.welvofen.privirel.player.PlayerHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.PagingResource;
import privirel.ng.mediamorph.data.EventInfo;
import privirel.ng.mediamorph.data.EventMetadata;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.ItemBlockStyle;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.RunningTime;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableTvProgram;
import privirel.ng.restapi.ApiUtils;

public class WatchableAdapter extends RecyclerView.Adapter {

    /**
     * Log tag used when a page load fails in setContent.
     */
    private static final String TAG = WatchableAdapter.class.getSimpleName();

    /**
     * Shared by every data row: logs an analytics click and opens the details screen for the
     * Watchable stored as the row's tag.
     */
    private final View.OnClickListener clickAction;
    private final DateFormatter dateFormatter;
    /**
     * Passed to analytics and to the details and player openers so they know which container the
     * item was shown in.
     */
    private Container container;
    private ItemBlockStyle itemStyle;
    /**
     * Zero means no fixed width, so setImageViewDimensions falls back to device- and
     * style-specific defaults.
     */
    private int availableItemWidth;
    private boolean detailsPaneInUse = true;

    private PagingResource pagingResource;
    private Disposable dataObserver;
    /**
     * Holds Watchable objects only; getItemId and onBindViewHolder cast entries to Watchable.
     */
    private List data = new ArrayList<>();
    /**
     * Starts true, so the first layout shows one spinner row before any page arrives; getItemCount
     * adds one row while this is set.
     */
    private boolean loading = true;
    /**
     * When non-null, one extra "see all" row follows the data, and loadMore no longer fetches
     * pages.
     */
    private AsyncResource detailsViewDefinition = null;
    private View.OnClickListener detailsViewClickListener = null;
    /**
     * Null until set by the constructor, setCoverOrientation or the first setImageViewDimensions
     * call with a positive width; then used for every row of the adapter.
     */
    private CoverOrientation coverOrientation;
    private View.OnClickListener playClickListener = null;
    private boolean isDirectPlay;
    /**
     * Replaced in stop after disposal so it can be used again afterwards.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private final ThemeEvaluator theme;

    public WatchableAdapter(Context context, Container container, ItemBlockStyle itemStyle, ThemeEvaluator theme, ActivityResultLauncher<Intent> startForResult) {
        this.theme = theme;
        this.container = container;
        // The row's tag is the bound Watchable and its R.id.item_position tag is the adapter
        // position, both set in onBindViewHolder.
        this.clickAction = view -> {
            Watchable watchable = (Watchable) view.getTag();
            Integer position = null;
            // Any failed read or cast of the position tag ends in a null position, which is still
            // passed to analytics.
            try {
                position = (Integer) view.getTag(R.id.item_position);
                int positionTemp = position;
            } catch (Exception e) {
                /* If view tag was not found, it will be null. */
                position = null;
            }

            PrivirelAnalytics.INSTANCE.getBrowsing().logContentBrowsingClick(AnalyticsHelpers.getScreenName(container, watchable), AnalyticsHelpers.createPrivirelContainer(container), AnalyticsHelpers.createPrivirelContent(watchable), position);
            WatchableUtil.openWatchableDetails(watchable, container, view.getContext(), theme.getParent(), startForResult);
        };
        // Used only in direct-play mode, on the image area, to start playback instead of opening
        // details.
        this.playClickListener = view -> {
            Watchable watchable = (Watchable) view.getTag();
            if (watchable != null) PlayerHelper.openPlayablePlayer(watchable, container, view.getContext());
        };
        this.itemStyle = itemStyle;
        dateFormatter = new DateFormatter(context);
        // Landscape stripes fix the orientation up front; for other styles it is chosen later from
        // the first image's proportions.
        if (itemStyle == ItemBlockStyle.LANDSCAPE) {
            coverOrientation = CoverOrientation.Landscape;
        }
    }

    /**
     * Channel icon views exist only in some layouts, so a null view is skipped; without a logo URL
     * the icon is hidden so a recycled row does not keep an old logo.
     */
    private void bindChannelIcon(Watchable item, WatchableViewHolder vh) {
        String channelLogoLink = item.getChannelLogoUrl();
        if (vh.channelIcon != null) {
            if (channelLogoLink != null) {
                vh.channelIcon.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(vh.itemView.getContext(), channelLogoLink, vh.channelIcon);
                // Only TV programs carry a channel name, used as the icon's accessibility
                // description.
                if (item instanceof WatchableTvProgram) {
                    WatchableTvProgram watchableTvProgram = (WatchableTvProgram) item;
                    vh.channelIcon.setContentDescription(watchableTvProgram.getChannelName());
                }
            } else {
                vh.channelIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Event rows show the event name as title, the series name as details, and a state badge whose
     * text, text color and background come from the event state, with the formatted start time
     * appended.
     */
    private void bindEventDetails(Context context, WatchableEvent item, WatchableViewHolder vh) {
        EventMetadata eventMetadata = item.getEventMetadata();
        vh.title.setText(item.getEventName());
        String seriesName = null;
        int textColor;
        int backgroundColor;
        String extraInfoText = "";

        if (eventMetadata != null) {
            EventInfo eventInfo = eventMetadata.getSeries();
            if (eventInfo != null) {
                seriesName = eventInfo.getName();
            }
        }
        // LIVE, PAST and UPCOMING each get their own label and colors; any other state keeps an
        // empty label with the upcoming colors.
        WatchableEvent.State state = item.getState();

        Resources resources = vh.title.getContext().getResources();
        if (state == WatchableEvent.State.LIVE) {
            extraInfoText = resources.getString(R.string.event_state_live);
            textColor = ContextCompat.getColor(context, R.color.white);
            backgroundColor = ContextCompat.getColor(context, R.color.sport_live_background_color);
        } else if (state == WatchableEvent.State.PAST) {
            extraInfoText = resources.getString(R.string.event_state_past);
            textColor = ContextCompat.getColor(context, R.color.white);
            backgroundColor = ContextCompat.getColor(context, R.color.sport_recording_background_color);
        } else if (state == WatchableEvent.State.UPCOMING) {
            extraInfoText = resources.getString(R.string.event_state_upcoming);
            textColor = ContextCompat.getColor(context, R.color.black);
            backgroundColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
        } else {
            textColor = ContextCompat.getColor(context, R.color.black);
            backgroundColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
        }
        // With no state label and a start time, the text becomes a leading space followed by the
        // date, e.g. " " plus the formatted date and time.
        Date startDate = item.getStartTime();
        if (startDate != null) {
            extraInfoText += " " + dateFormatter.formatToDateAndTime(startDate);
        }
        if (vh.extraInfo != null) {
            vh.extraInfo.setVisibility(extraInfoText != null ? View.VISIBLE : View.GONE);
            vh.extraInfo.setText(extraInfoText);
            vh.extraInfo.setTextColor(textColor);
            vh.extraInfo.setBackgroundColor(backgroundColor);
        }
        // Hidden when the event has no series, so a recycled row does not show another event's
        // series.
        vh.details.setVisibility(seriesName != null ? View.VISIBLE : View.GONE);
        vh.details.setText(seriesName);
    }

    /**
     * Sizes the image view first, then requests a scaled image URL for exactly that width and
     * height so the download matches the view.
     */
    private void bindImage(Watchable item, WatchableViewHolder vh) {
        Image image = item.getImage(coverOrientation);
        if (image != null) {
            Pair<Integer, Integer> wh = setImageViewDimensions(vh, image);
            String scalerImage = image.getScalerImage(wh.first, wh.second);
            if (scalerImage != null) {
                // Picasso loads asynchronously into the view; resizing and center-cropping to the
                // computed size is applied only when the image reports positive original
                // dimensions.
                RequestCreator load = Picasso.get().load(scalerImage);
                // If the original width and height are broken, especially when it comes to
                // GCE images, that are actually portrait ispite of claims theu're landscape, don't
                // attempt any scaling, but show the image as is and they at least become displayed properly.
                if (image.getOrigWidthPx() > 0 && image.getOrigHeightPx() > 0) {
                    load.resize(wh.first, wh.second).centerCrop();
                }
                load.into(vh.image);
            } else {
                // Since view holders might be recycled, remove possible stale content
                vh.image.setImageDrawable(null);
            }
        } else {
            // Since view holders might be recycled, remove possible stale content
            setImageViewDimensions(vh, null);
            vh.image.setImageDrawable(null);
        }
        // Rounded outline clipping is applied only on TV devices.
        vh.image.setClipToOutline(Utility.isDeviceTV());
        // In direct-play mode with a video, the image gets the item name as its description, since
        // tapping it plays the video.
        if (isDirectPlay && item.getVideo() != null) {
            vh.image.setContentDescription(item.getName());
        }
    }

    /**
     * Styles non-event rows on non-TV devices; direct-play mode turns the image area into a play
     * button, shows play and info icons when a video exists, and uses separate margins.
     */
    private void bindWatchableDetails(Context context, Watchable watchable, WatchableViewHolder vh) {

        // The themed card background applies only in direct-play mode; otherwise, and when the
        // theme lacks the color, the card stays transparent.
        if (isDirectPlay) {
            if (theme.hasColor(ThemeDefinition.Color.NEUTRAL_200)) {
                vh.cardView.setCardBackgroundColor(theme.getColor(ThemeDefinition.Color.NEUTRAL_200));
            } else {
                vh.cardView.setCardBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            vh.cardView.setCardBackgroundColor(Color.TRANSPARENT);
        }


        if (theme.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
            theme.apply(ThemeDefinition.Color.NEUTRAL_700, vh.title, vh.details);
        }


        int marginHorizontal;
        int marginBottom;
        if (isDirectPlay) {
            vh.imageArea.setTag(watchable);
            vh.imageArea.setOnClickListener(playClickListener);
            if (watchable.getVideo() != null) {
                ViewCompat.replaceAccessibilityAction(vh.image, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, context.getResources().getString(R.string.accessibility_action_to_play), null);
                vh.playButton.setVisibility(View.VISIBLE);
                vh.infoIcon.setVisibility(View.VISIBLE);
            } else {
                vh.playButton.setVisibility(View.GONE);
                vh.infoIcon.setVisibility(View.GONE);
            }
            marginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.stripe_direct_play_details_margin_horizontal);
            marginBottom = context.getResources().getDimensionPixelSize(R.dimen.stripe_direct_play_details_margin_bottom);
        } else {
            // Clearing tag, listener and clickability undoes direct-play setup left on a recycled
            // row.
            vh.imageArea.setTag(null);
            vh.imageArea.setOnClickListener(null);
            vh.imageArea.setClickable(false);
            vh.playButton.setVisibility(View.GONE);
            vh.infoIcon.setVisibility(View.GONE);
            marginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.stripe_regular_details_margin_horizontal);
            marginBottom = context.getResources().getDimensionPixelSize(R.dimen.stripe_regular_details_margin_bottom);
        }
        // The guidelines inset the text block horizontally, and the space view's height sets the
        // gap under it.
        vh.leftMargin.setGuidelineBegin(marginHorizontal);
        vh.rightMargin.setGuidelineEnd(marginHorizontal);
        ViewGroup.LayoutParams spacingParams = vh.bottomSpacing.getLayoutParams();
        spacingParams.height = marginBottom;
        // Only direct-play rows replace the details text; the other rows leave it as it was.
        if (isDirectPlay) {
            String additionalDetails = null;
            // Non-episodes show remaining time, taken from the play position when both its
            // position and total are known, otherwise the whole runtime with position 0.
            if (!"episode".equals(watchable.getType())) {
                if (watchable.getPlayPosition() != null && watchable.getPlayPosition().getPositionMs() != null  && watchable.getPlayPosition().getTotalMs() != null) {
                    additionalDetails = getRemainingRunTimeTextLocalized(context, watchable.getPlayPosition().getTotalMs(), watchable.getPlayPosition().getPositionMs());
                }
                else if (watchable.getRuntime() != null) {
                    additionalDetails = getRemainingRunTimeTextLocalized(context, (int) watchable.getRuntime().getTotalMs(), 0);
                }
            } else {
                // Missing season or episode numbers count as 0, which drops the formatted "season,
                // episode, name" text and falls back to the plain name.
                int seasonNumber = 0;
                if (watchable.getSeasonNumber() != null) {
                    seasonNumber = watchable.getSeasonNumber();
                }
                int episodeNumber = 0;
                if (watchable.getEpisodeNumber() != null) {
                    episodeNumber = watchable.getEpisodeNumber();
                }

                if (seasonNumber > 0 && episodeNumber > 0) {
                    additionalDetails = context.getString(R.string.season_episode_name, seasonNumber, watchable.getEpisodeNumber(), watchable.getName());
                } else if (watchable.getName() != null) {
                    additionalDetails = watchable.getName();
                }
            }

            vh.details.setText(additionalDetails);
            // With no text at all the details view is hidden, so the layout does not keep an empty
            // line.
            vh.details.setVisibility(additionalDetails == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Event stripes always use the event layout; other styles use the TV item layout on TV devices
     * and the stripe layout elsewhere.
     */
    private int getItemStyle() {
        if (ItemBlockStyle.EVENT.equals(itemStyle)) {
            return R.layout.watchable_item_event;
        }
        return Utility.isDeviceTV() ? R.layout.watchable_item : R.layout.stripe_item;
    }

    /**
     * Splits the remaining time into whole hours and leftover minutes; e.g. runtime 5400000 and
     * position 1200000 leave 4200000 ms, which is 1 hour and 70 − 60 = 10 minutes, so the hour
     * string is used.
     */
    private String getRemainingRunTimeTextLocalized(Context context, int runtimeMs, int positionMs) {
        long remainingRunTimeMs = runtimeMs - positionMs;
        long hoursLeft = TimeUnit.MILLISECONDS.toHours(remainingRunTimeMs);
        long minutesLeft = TimeUnit.MILLISECONDS.toMinutes(remainingRunTimeMs) - TimeUnit.HOURS.toMinutes(hoursLeft);

        Resources r = context.getResources();
        // Under one hour only minutes are shown, e.g. 2700000 ms remaining gives 0 hours and 45
        // minutes.
        if (hoursLeft < 1) {
            return r.getString(R.string.remaining_run_time_without_hour, minutesLeft);
        }
        return r.getString(R.string.remaining_run_time, hoursLeft, minutesLeft);
    }

    /**
     * Runs only with a resource, no load in flight and no details tile; that keeps repeated posts
     * from binds near the end from starting parallel loads.
     */
    private void loadMore() {
        if (pagingResource != null && !loading && detailsViewDefinition == null) {
            pagingResource.loadNextPage();
            /* If new page load is needed, page is in loading state (ready pages have been
             * exhausted or it was the first pageload
             */
            if (pagingResource.isLoading()) {
                loading = true;
                notifyItemInserted(getData().size());
            }
        }
    }

    /**
     * Called on the main thread with each full list from the resource; the spinner row at index
     * size is removed first so the diff sees only data rows.
     */
    private void setData(List newData) {
        if (loading) {
            loading = false;
            notifyItemRemoved(getData().size());
        }
        // The diff runs against the old list before it is replaced, so insertions and moves
        // animate instead of rebinding every row.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new IdentifiableListDiffUtilCallback(getData(), newData));

        getData().clear();
        getData().addAll(newData);

        // Calls the adapter's notify... methods on the update adapter
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Sets the image view's width and height and returns them as a pair for bindImage to request a
     * scaled image of that size.
     */
    private Pair<Integer, Integer> setImageViewDimensions(RecyclerView.ViewHolder viewHolder, Image image) {
        int width = 0;
        int height = 0;

        if (availableItemWidth > 0) {
            // The first image seen decides the orientation for the whole adapter: wider than tall
            // gives landscape, anything else, a null image included, gives portrait.
            if (coverOrientation == null) {
                if ((image != null) && (image.getOrigHeightPx() < image.getOrigWidthPx())) {
                    coverOrientation = CoverOrientation.Landscape;
                } else {
                    coverOrientation = CoverOrientation.Portrait;
                }
            }
            width = availableItemWidth;
            height = VodUtil.getHeightFromWidth(coverOrientation, availableItemWidth);
        }
        // If there's no pre-determined width, e.g. the view is just rapping content, use defaults
        else {
            // On TV the height is the style's fixed cover height and the width follows the image's
            // original aspect ratio, or 0.69 without an image.
            if (Utility.isDeviceTV()) {
                height = getItemHeight(((ViewHolder) viewHolder).image.getContext());
                float aspectRatio = image != null ? image.getOriginalAspectRatio() : 0.69f;
                width = (int) (aspectRatio * height);
            } else if (coverOrientation != CoverOrientation.Landscape && !ItemBlockStyle.EVENT.equals(itemStyle)) {
                width = isDirectPlay ? UiUtility.getPreferredDirectPlayPortraitStripeItemWidth(viewHolder.itemView.getContext()) : UiUtility.getPreferredPortraitStripeItemWidth(viewHolder.itemView.getContext());
                height = (int) (((float) width) * (3f / 2f));
            } else {
                // Landscape and event stripes divide width by the image's aspect ratio, e.g. 320
                // px at ratio 1.6 gives 200 px height.
                width = isDirectPlay ? UiUtility.getPreferredDirectPlayLandscapeStripeItemWidth(viewHolder.itemView.getContext()) : UiUtility.getPreferredLandscapeStripeItemWidth(viewHolder.itemView.getContext());
                float aspectRatio = image != null ? image.getOriginalAspectRatio() : 0.69f;
                height = (int) (width / aspectRatio);
            }
        }

        ((ViewHolder) viewHolder).image.getLayoutParams().width = width;
        ((ViewHolder) viewHolder).image.getLayoutParams().height = height;

        ((ViewHolder) viewHolder).image.requestLayout();

        return new Pair<>(width, height);
    }

    /**
     * Shows watched percentage from the play position, preferring the item's runtime, then the
     * play position total, then 1 as divisor; e.g. 1800000 of 3600000 ms gives 50.
     */
    private void updateProgressBar(ViewHolder vh, PlayPosition playPosition, RunningTime runtime) {
        if (playPosition != null && playPosition.getPositionMs() != null) {
            float runtimeMs = runtime != null ? runtime.getTotalMs() : playPosition.getTotalMs() != null? playPosition.getTotalMs() : 1;
            float positionPct = (playPosition.getPositionMs() / runtimeMs) * 100;
            vh.progressBar.setProgress((int) positionPct);
            vh.progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space so rows line up whether or not they
            // have progress.
            vh.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds or replaces the trailing "see all" row; the listener is always stored, but the adapter
     * is notified only when the definition object itself changes.
     */
    public void addDetailsItem(AsyncResource detailsViewDefinition, View.OnClickListener onClickListener) {
        detailsViewClickListener = onClickListener;
        if (detailsViewDefinition != this.detailsViewDefinition) {
            int lastPosition = getItemCount();
            // Reads the last row's type before the definition is stored, so it reflects what is on
            // screen now.
            int lastItemViewType = getItemViewType(lastPosition - 1);
            this.detailsViewDefinition = detailsViewDefinition;
            // A spinner row already occupies the slot past the data, and an existing details row
            // is reused, so neither needs an insertion.
            if (lastItemViewType == 2 || lastItemViewType == 1) {
                /* Item was already the details view or the loading item, no need to insert item
                 * here, as it should already have been binded
                 */
            } else {
                notifyItemInserted(lastPosition);
            }
        }
    }

    public List getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        // Data rows plus one spinner row while loading plus one details row; e.g. 12 items while
        // loading with a details tile gives 14.
        return data.size() + (loading ? 1 : 0) + (detailsViewDefinition != null ? 1 : 0);
    }

    /**
     * Cover height in pixels for the current style, also used to size the spinner row and TV
     * covers.
     */
    public int getItemHeight(Context context) {
        int heightRes;
        if (ItemBlockStyle.GIANT.equals(itemStyle)) {
            heightRes = R.dimen.vod_cover_height_giant;
        } else if (ItemBlockStyle.EVENT.equals(itemStyle)) {
            heightRes = R.dimen.vod_cover_height_event;
        } else if (ItemBlockStyle.LANDSCAPE.equals(itemStyle)) {
            heightRes = R.dimen.vod_cover_height_landscape;
        } else {
            heightRes = R.dimen.vod_cover_height;
        }
        return context.getResources().getDimensionPixelSize(heightRes);
    }

    @Override
    public long getItemId(int position) {
        // Uses the hash of the watchable's id for data rows; rows past the data all get
        // Long.MAX_VALUE.
        return position < data.size() ? ((Watchable) data.get(position)).getId().hashCode() : Long.MAX_VALUE;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the spinner, type 2 the details tile, type 0 a data row; past the data the
        // spinner wins while loading.
        if (position >= data.size() && loading) return 1;
        if (position >= data.size() && detailsViewDefinition != null) return 2;
        return 0;
    }

    /**
     * Used to scroll an event stripe to its first upcoming event; returns 0 when the style is not
     * EVENT, the list is empty or no event is upcoming.
     */
    public int getRelevantEventPosition() {
        int position = 0;
        if (!Utility.isEmpty(data) && ItemBlockStyle.EVENT.equals(itemStyle)) {
            for (int i = 0; i < data.size(); i++) {
                Watchable item = (Watchable) data.get(i);
                if (item instanceof WatchableEvent) {
                    WatchableEvent event = (WatchableEvent) item;
                    if (event.getState() == WatchableEvent.State.UPCOMING) {
                        position = i;
                        break;
                    }
                }
            }
        }
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Only data rows need full binding; the details tile only gets its click listener, and the
        // spinner needs none.
        if (getItemViewType(position) == 0) {
            Watchable item = (Watchable) data.get(position);
            WatchableViewHolder vh = (WatchableViewHolder) holder;
            Context c = vh.itemView.getContext();

            bindImage(item, vh);
            bindChannelIcon(item, vh);

            // The tags are what clickAction reads back, so they must be set on every bind for
            // recycled views.
            vh.itemView.setOnClickListener(clickAction);
            vh.itemView.setTag(item);
            vh.itemView.setTag(R.id.item_position, position);

            updateProgressBar(vh, item.getPlayPosition(), item.getRuntime());
            // Episodes show the series name as title instead of the episode name.
            vh.title.setText("episode".equals(item.getType()) ? item.getSeriesData().getSeriesName() : item.getName());

            if(detailsPaneInUse) {
                // The card's accessibility text is title, release year when not 0, and
                // description, joined with ". ".
                String contentDescription = ("episode".equals(item.getType()) ? item.getSeriesData().getSeriesName() : item.getName()) + ". " +
                        (item.getReleaseYear() == 0 ? "" : item.getReleaseYear() + ". ") +
                        item.getDescription();

                vh.cardView.setContentDescription(contentDescription);
            }

            // Events get their own badge binding on all devices; other details binding is skipped
            // on TV.
            if (item instanceof WatchableEvent) {
                bindEventDetails(c, (WatchableEvent) item, vh);
            } else if (!Utility.isDeviceTV()) {
                bindWatchableDetails(c, item, vh);
            }

            // Prefetches when fewer than 10 items remain after this position, e.g. 20 items and
            // position 11 gives 20 < 21.
            if ((data.size() < position + 10) && detailsViewDefinition == null) {
                // Posted so that loading starts after the current bind pass
                holder.itemView.post(this::loadMore);
            }
        } else if (getItemViewType(position) == 2) {
            if (detailsViewClickListener != null) {
                holder.itemView.setOnClickListener(detailsViewClickListener);
            }
        }
    }

    /**
     * Builds a square spinner row for type 1, the "see all" tile for type 2 and a plain item row
     * otherwise.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_progress_bar, parent, false);
            /* Loading progress should be shown with same height as other elements */
            int itemHeight = getItemHeight(view.getContext());
            // Square spinner cell sized to the cover height, so the stripe's height does not
            // change while loading.
            view.getLayoutParams().height = itemHeight;
            view.getLayoutParams().width = itemHeight;
            return new GenericViewHolder(view);
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(getItemStyle(), parent, false);
            ViewHolder vh = new WatchableViewHolder(itemView, theme);
            // The tile uses the same sizing as an item without an image, so it lines up with the
            // covers.
            setImageViewDimensions(vh, null);
            vh.image.setImageResource(R.drawable.showall);
            vh.image.setClipToOutline(Utility.isDeviceTV());
            TextView textView = itemView.findViewById(R.id.text);
            textView.setVisibility(View.VISIBLE);

            vh.image.getViewTreeObserver()
                    .addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                // Wait for layout to find out where image lands, then decide where the "See all"
                                // should go
                                @Override
                                public boolean onPreDraw() {
                                    // The listener removes itself at once, so the text is sized
                                    // only on the first draw after layout.
                                    vh.image.getViewTreeObserver().removeOnPreDrawListener(this);
                                    ViewGroup.LayoutParams params = textView.getLayoutParams();
                                    // The label is inset 32 px from the measured image size, and
                                    // preset sizes let the text shrink to fit that box.
                                    params.width = vh.image.getMeasuredWidth() - 32;
                                    params.height = vh.image.getMeasuredHeight() - 32;
                                    textView.setLayoutParams(params);

                                    int[] autosizes = textView.getResources().getIntArray(R.array.tv_show_all_text_sizes);
                                    TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(textView, autosizes, TypedValue.COMPLEX_UNIT_DIP);

                                    return true;
                                }
                            });
            // Stores the details definition object on the row as its tag.
            vh.itemView.setTag(detailsViewDefinition);
            return vh;
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(getItemStyle(), parent, false);
            return new WatchableViewHolder(itemView, theme);
        }
    }

    public void setAvailableItemWidth(int availableItemWidth) {
        this.availableItemWidth = availableItemWidth;
    }

    /**
     * Disposes any earlier subscription before binding a new resource, so lists from an old
     * resource cannot reach setData; a null resource only clears the spinner and refreshes.
     */
    public void setContent(PagingResource pagingResource, boolean isDirectPlay) {
        this.pagingResource = pagingResource;
        this.isDirectPlay = isDirectPlay;
        if (pagingResource == null) {
            if (dataObserver != null) {
                dataObserver.dispose();
            }
            loading = false;
            notifyDataSetChanged();
            return;
        }
        if (dataObserver != null) {
            dataObserver.dispose();
        }

        // Each emission is a kotlin Pair; its second value goes through the play-position step,
        // and after that step the first value is what reaches setData.
        dataObserver = pagingResource.fetchAndObserveData()
                .flatMap(result -> {
                    kotlin.Pair pair = (kotlin.Pair) result;
                    return Observable.just((List<Watchable>) pair.getSecond()).compose(ApiUtils.addPlayPositionsToWatchables()).map(it -> (List) pair.getFirst());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        data -> setData((List) data),
                        error -> {
                            Utility.Log.e(TAG, "Error when loading paged content", (Throwable) error);
                            // On error the spinner row is dropped and the list refreshed, so rows
                            // already loaded stay visible.
                            loading = false;
                            notifyDataSetChanged();
                        }
                );
    }

    /**
     * Set before binding to override the orientation otherwise chosen from the first image.
     */
    public void setCoverOrientation(CoverOrientation coverOrientation) {
        this.coverOrientation = coverOrientation;
    }

    /**
     * A disposed CompositeDisposable disposes anything added to it later, hence the fresh
     * instance.
     */
    public void stop() {
        if (dataObserver !=null) dataObserver.dispose();
        disposables.dispose();
        disposables = new CompositeDisposable();
    }

    /**
     * Holds optional views looked up by id; layouts without a view leave that field null, and the
     * root view must be a CardView because of the cast.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected ImageView image;
        protected ProgressBar progressBar;
        protected View playButton;
        protected TextView extraInfo;
        protected TextView details;
        protected ImageView infoIcon;
        protected Guideline leftMargin;
        protected Guideline rightMargin;
        protected Space bottomSpacing;
        protected View imageArea;
        protected ImageView channelIcon;
        protected CardView cardView;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            image = view.findViewById(R.id.image);
            progressBar = view.findViewById(R.id.progress_bar);
            playButton = view.findViewById(R.id.play_button);
            extraInfo = view.findViewById(R.id.watchable_extra_info);
            details = view.findViewById(R.id.additional_details);
            infoIcon = view.findViewById(R.id.info_icon);
            leftMargin = view.findViewById(R.id.left_margin);
            rightMargin = view.findViewById(R.id.right_margin);
            bottomSpacing = view.findViewById(R.id.bottom_space);
            imageArea = view.findViewById(R.id.image_area);
            channelIcon = view.findViewById(R.id.channel_icon);
            cardView = (CardView) view;
        }

    }
}
