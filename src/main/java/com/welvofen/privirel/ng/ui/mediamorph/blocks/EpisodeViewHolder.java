/*
 * Binds one Watchable episode into a RecyclerView row: title, duration, watch progress, age
 * ratings, recording-cancel icons, channel and availability text, a lazily loaded cover, and one
 * action control chosen by priority. The constructor resolves theme colors and builds shared click
 * listeners once, and update rebinds every view and opens model subscriptions for description
 * truncation, download state and the highlighted episode. All subscriptions live in one
 * CompositeDisposable that update and stop clear, so a recycled row stops reacting to its previous
 * item. A layout holds either the download ImageView or the IconButton, and optionally a tablet
 * landscape container, so those views are null-checked throughout.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.ui.HighlightableImageView;
import com.welvofen.privirel.ng.ui.TextViewEllipsizer;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel;
import com.welvofen.privirel.ng.ui.offline.DownloadDrawable;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.offline.Download;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Optional;

import privirel.model.Utility;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.DownloadLink;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.PlayLink;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.RunningTime;
import privirel.ng.mediamorph.data.SeriesData;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTvProgram;

/**
 * Views are looked up once in the constructor; the bound item lives in the watchable field and is
 * replaced on each update call.
 */
class EpisodeViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds every subscription opened for the current item; clear is used rather than dispose, so
     * the same composite can accept new subscriptions after each rebind.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private final TextView title;
    private final TextView duration;
    private final TextView description;
    private final ImageView play;
    private final ConstraintLayout imageArea;
    private final ImageView cancelRecording;
    private final ImageView cancelRecordingRule;
    private final ImageView download;
    private final IconButton button;
    private final ProgressBar progressBar;
    private final ConstraintLayout root;
    private final ConstraintLayout tabletLandScapeContainer;
    private final HighlightableImageView cover;
    private final LinearLayout warningLayout;
    private final Guideline rightMargin;
    private final LinearLayout channelMetadataLayout;
    private final TextView channelName;
    private final TextView broadcastTime;
    private final TextView availabilityText;
    private final TextView nextRowAvailabilityText;
    /**
     * Pre-draw listener registered while the bound episode is highlighted but not yet animated. It
     * checks on each frame until the row is attached and wholly on screen, then unregisters
     * itself, starts the cover animation 100 ms later and reports the run to the model.
     */
    private final ViewTreeObserver.OnPreDrawListener highlightStarter = new ViewTreeObserver.OnPreDrawListener() {
        private final Rect rect = new Rect();

        @Override
        public boolean onPreDraw() {
            if (itemView.getParent() != null && itemView.getGlobalVisibleRect(rect)) {
                // The visible rect must equal the full view size; a row 300 px tall with only 120
                // px showing keeps waiting for later frames.
                if (itemView.getWidth() == rect.width() && itemView.getHeight() == rect.height()) {
                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                    itemView.postDelayed(cover::startHighlightAnimation, 100L);
                    model.highlightedEpisodeAnimated(watchable);
                }
            }
            // Always true so the frame still draws; only the visibility test decides when the
            // listener acts.
            return true;
        }
    };
    /**
     * Item bound by the last update call; lambdas that use this field read it when they fire, not
     * when they were registered.
     */
    private Watchable watchable;
    /**
     * One drawable reused for every item; updateDownloadDrawable compares against this exact
     * instance to tell whether download mode is showing.
     */
    private DownloadDrawable downloadDrawable;
    /**
     * Resolved in the constructor: the theme's LINK color if defined, else the theme's
     * NEUTRAL_700, else the neutral_700 resource.
     */
    private int linkColor;
    /**
     * Line limit for a truncated description, fixed when the holder is created: 3 in landscape, 2
     * otherwise.
     */
    private final int descriptionMaxLinesMinimized;
    private final WatchableDetailsModel model;
    /**
     * Built once and shared by all bindings; the item comes from the clicked view's tag set in
     * update.
     */
    private final View.OnClickListener videoListener;
    /**
     * Built once; reads the item from the memo_episode_watchable tag, which only setPurchaseAction
     * sets.
     */
    private final View.OnClickListener purchaseListener;

    EpisodeViewHolder(View view, ThemeEvaluator themeEvaluator, Container container,
                      WatchableDetailsModel model) {
        super(view);

        // Orientation is read only at construction, so a holder keeps the limit of the orientation
        // it was created in.
        if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            descriptionMaxLinesMinimized = 3;
        } else {
            descriptionMaxLinesMinimized = 2;
        }

        this.model = model;

        // Gathered so the three main texts get NEUTRAL_700 in a single apply call.
        TextView[] textElements = new TextView[3];

        title = view.findViewById(R.id.title);
        textElements[0] = title;
        duration = view.findViewById(R.id.duration);
        textElements[1] = duration;
        description = view.findViewById(R.id.description);
        textElements[2] = description;

        play = view.findViewById(R.id.episode_cover_play);
        imageArea = view.findViewById(R.id.image_area);
        cancelRecording = view.findViewById(R.id.episode_cover_recording);
        cancelRecordingRule = view.findViewById(R.id.episode_cover_recordingRule);
        download = view.findViewById(R.id.download_button);
        button = view.findViewById(R.id.button);
        progressBar = view.findViewById(R.id.progress_bar);
        root = view.findViewById(R.id.episode_layout_root);
        tabletLandScapeContainer = view.findViewById(R.id.bottom_container);

        cover = view.findViewById(R.id.cover);

        warningLayout = view.findViewById(R.id.warning_layout);
        rightMargin = view.findViewById(R.id.right_margin);
        channelMetadataLayout = view.findViewById(R.id.channel_metadata_layout);
        channelName = view.findViewById(R.id.channel_name);
        broadcastTime = view.findViewById(R.id.broadcast_time);
        availabilityText = view.findViewById(R.id.availability_text);
        nextRowAvailabilityText = view.findViewById(R.id.next_row_availability_text);

        downloadDrawable = new DownloadDrawable(view.getContext());

        themeEvaluator.apply(ThemeDefinition.Color.NEUTRAL_700, textElements);
        // The IconButton exists only in some layouts; the download ImageView likewise.
        if (button != null) {
            button.applyTheme(themeEvaluator);
        }

        // With NEUTRAL_700 in the theme, the download icon, download drawable and link color all
        // use it; without it the icon and drawable use memo_series_color while links use
        // neutral_700.
        if (themeEvaluator.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
            if (download != null) {
                download.setColorFilter(themeEvaluator.getColor(
                        ThemeDefinition.Color.NEUTRAL_700), PorterDuff.Mode.SRC_IN);
            }
            downloadDrawable.setColor(themeEvaluator.getColor(
                    ThemeDefinition.Color.NEUTRAL_700));
            linkColor = themeEvaluator.getColor(ThemeDefinition.Color.NEUTRAL_700);
        } else {
            if (download != null) {
                download.setColorFilter(ContextCompat.getColor(view.getContext(),
                        R.color.memo_series_color), PorterDuff.Mode.SRC_IN);
            }
            downloadDrawable.setColor(ContextCompat.getColor(view.getContext(),
                    R.color.memo_series_color));
            linkColor = ContextCompat.getColor(view.getContext(), R.color.neutral_700);
        }

        // Secondary channel texts are recolored only when the theme defines NEUTRAL_600; otherwise
        // they keep the colors from the layout.
        if (themeEvaluator.hasColor(ThemeDefinition.Color.NEUTRAL_600)) {
            themeEvaluator.apply(ThemeDefinition.Color.NEUTRAL_600, channelName, broadcastTime, availabilityText, nextRowAvailabilityText);
        }

        // Runs after the branches above so a theme LINK color overrides whichever value they
        // chose.
        if (themeEvaluator.hasColor(ThemeDefinition.Color.LINK)) {
            linkColor = themeEvaluator.getColor(ThemeDefinition.Color.LINK);
        }

        // Uses the final link color, so the highlight border matches the 'more' link in the
        // description.
        cover.setHighlightBorderColor(linkColor);

        // Because the item comes from the tag, one listener serves every binding;
        // hideDownloadButton clears the tag when no purchase is offered.
        purchaseListener = v -> {
            final Watchable watchableButton = (Watchable) v.getTag(R.id.memo_episode_watchable);
            model.purchase(v.getContext(), watchableButton, null);
        };

        // Item comes from the clicked view's tag; the row position comes from the item_position
        // tag on the row view itself.
        videoListener = v -> {
            Watchable watchableButton = (Watchable) v.getTag();
            Integer position;
            try {
                // intValue throws a NullPointerException when the tag is missing, and the cast
                // throws for a non-Integer tag; both land in the catch, so playEpisode gets a null
                // position.
                position = (Integer) view.getTag(R.id.item_position);
                position.intValue();
            } catch (Exception e) {
                position = null;
            }
            model.playEpisode(watchableButton, container, v.getContext(), position);
        };

        // Only toggles state in the model; the new value returns through
        // observeDescriptionTruncation, which reapplies the line limit. Reads the bound watchable
        // field, so update must have run before a click.
        this.description.setOnClickListener(v -> {
            model.toggleDescriptionTruncated(watchable.getId());
        });
    }

    /**
     * Drops the current item's subscriptions; a later update call subscribes again.
     */
    void stop() {
        disposable.clear();
    }

    void update(final Watchable watchable) {
        // Clearing first cancels the previous item's streams, so late emissions for it cannot
        // write into this reused row.
        disposable.clear();
        this.watchable = watchable;
        // Removes any highlight left on the reused cover before the highlight stream decides the
        // new state.
        this.cover.clearHighlight();

        // Each emission sets the line limit, then re-ellipsizes the trimmed description with the
        // 'more' suffix in link color; a null description is shown as an empty string.
        final Disposable descriptionDisposable = model.observeDescriptionTruncation(watchable.getId())
                .subscribe(isTruncated -> {
                    // Limit the number of lines if the description is minimized.
                    description.setMaxLines(isTruncated ? descriptionMaxLinesMinimized : Integer.MAX_VALUE);
                    TextViewEllipsizer.setEllipsizedText(description, watchable.getDescription() != null ? watchable.getDescription().trim() : "",
                            itemView.getResources().getString(R.string.more_ellipsis), linkColor);
                });

        //set download update drawable visibility and progress indicator
        final Disposable downloadUpdateDisposable = model.observeDownloadUpdates(watchable.getId())
                .subscribe(update -> {
                            // Only value notifications are used; completion and error
                            // notifications are ignored. The value is passed on as the asset id.
                            if (update.isOnNext()) {
                                updateDownloadDrawable(update.getValue());
                            }
                        }
                );

        final Disposable highlightAnimationDisposable = model.observeHighlightedEpisode()
                .subscribe(highlightedEpisode -> {
                    // Null when no episode is highlighted or a different one is; otherwise the
                    // model's hasRunAnimation flag for an episode whose content equals this item.
                    Boolean hasRunAnimation = highlightedEpisode.filter(episode -> episode.getEpisode().contentEquals(watchable))
                            .map(WatchableDetailsModel.HighlightedEpisode::getHasRunAnimation)
                            .orElse(null);
                    // Null clears the highlight and cancels a pending start, false waits for full
                    // visibility before animating, true shows the highlight at once without
                    // animation.
                    if (hasRunAnimation == null) {
                        this.cover.clearHighlight();
                        this.itemView.getViewTreeObserver().removeOnPreDrawListener(this.highlightStarter);
                    } else if (!hasRunAnimation) {
                        this.itemView.getViewTreeObserver().addOnPreDrawListener(this.highlightStarter);
                    } else {
                        this.cover.showHighlightWithoutAnimation();
                    }
                });

        SeriesData seriesData = watchable.getSeriesData();
        // The season and episode prefix is used only when both numbers are positive; season 0 or
        // episode 0 falls back to the plain name. The image area's content description mirrors the
        // title in both cases.
        if (seriesData.getSeasonNumber() > 0 && seriesData.getEpisodeNumber() > 0) {
            title.setText(itemView.getResources().getString(R.string.season_episode_name,
                    seriesData.getSeasonNumber(),
                    seriesData.getEpisodeNumber(),
                    watchable.getName()));
            imageArea.setContentDescription(itemView.getResources().getString(R.string.season_episode_name,
                    seriesData.getSeasonNumber(),
                    seriesData.getEpisodeNumber(),
                    watchable.getName()));
        } else {
            title.setText(watchable.getName());
            imageArea.setContentDescription(watchable.getName());
        }

        // Gives the image area's click action the 'to play' label announced by accessibility
        // services.
        ViewCompat.replaceAccessibilityAction(imageArea, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                imageArea.getResources().getString(R.string.accessibility_action_to_play), null);

        // The duration text is hidden when the item has no runtime.
        if (watchable.getRuntime() != null) {
            duration.setVisibility(View.VISIBLE);
            duration.setText(watchable.getRuntime().getFormatted());
        } else {
            duration.setVisibility(View.GONE);
        }

        // Only the presence of a first play link matters here; playback itself reads the item from
        // the view tag. Without a link the image area stops responding and the play overlay is
        // hidden.
        final PlayLink playLink = watchable.getVideo() != null && !Utility.isEmpty(watchable.getVideo().getPlayLinks()) ? watchable.getVideo().getPlayLinks().get(0) : null;
        if (playLink != null) {
            play.setTag(watchable);
            imageArea.setTag(watchable);
            imageArea.setOnClickListener(videoListener);
            play.setVisibility(View.VISIBLE);
        } else {
            play.setOnClickListener(null);
            imageArea.setOnClickListener(null);
            play.setVisibility(View.GONE);
        }

        updateRecordingButtons();
        updateDownloadButton();

        final PlayPosition playPosition = watchable.getPlayPosition();
        final RunningTime runningTime = watchable.getRuntime();
        if (playPosition != null) {
            // Progress is a percentage of the runtime total first, else of the play position's own
            // total. For example 30000 ms into a 120000 ms runtime gives 25; the int cast then
            // drops any fraction.
            float progressFloat = 0f;
            if (runningTime != null) {
                progressFloat = playPosition.getPositionMs().intValue() / (float) runningTime.getTotalMs() * 100f;
            } else if (playPosition.getTotalMs() != null) {
                progressFloat = playPosition.getPositionMs().intValue() / (float) playPosition.getTotalMs().intValue() * 100f;
            } else {
                progressFloat = playPosition.getPositionMs().intValue() / 1f * 100f;
            }
            progressBar.setProgress((int) progressFloat);

            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Age rating badges are filled into warningLayout by the shared helper.
        WatchableDetailsBase.setAgeRatings(watchable, warningLayout, itemView.getContext());


        // Metadata is fetched on the io scheduler and handled on the main thread; failures are
        // only logged. Being in the composite, a pending load is cancelled when the row is
        // rebound.
        if (watchable.getMetadata() != null) {
            disposable.add(
                    watchable.getMetadata()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onMetadataAvailable,
                                    e -> Utility.Log.e("EpisodeViewHolder", "Could not load Metadata", e)
                            )
            );
        }

        updateChannelMetadataLayout();

        // The three model subscriptions join the composite here so the next update or stop can
        // cancel them.
        disposable.addAll(descriptionDisposable, downloadUpdateDisposable, highlightAnimationDisposable);
    }

    /**
     * Runs only for TV programs; shows channel name, broadcast time and availability text, each
     * hidden when its value is absent.
     */
    private void updateChannelMetadataLayout() {
        if (watchable instanceof WatchableTvProgram) {
            WatchableTvProgram watchableTvProgram = (WatchableTvProgram) watchable;
            final String channelName = watchableTvProgram.getChannelName();
            final Long startTime = watchableTvProgram.getStartTimeUTC();
            // Assumes a TV program always carries a video; its subtitle serves as the availability
            // text.
            final String expireDateText = watchable.getVideo().getSubTitle();
            // When all three values are missing the whole metadata row is hidden and nothing else
            // is touched.
            if (startTime == null && channelName == null && expireDateText == null) {
                channelMetadataLayout.setVisibility(View.GONE);
                return;
            }
            channelMetadataLayout.setVisibility(View.VISIBLE);
            if (startTime != null) {
                // Formats the epoch milliseconds in the app locale and the default time zone: day
                // and month without leading zeros and a 24-hour clock.
                SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy HH:mm", PrivirelApplication.getLocale());
                String startTimeFormatted = sdf.format(startTime);
                broadcastTime.setVisibility(View.VISIBLE);
                broadcastTime.setText(startTimeFormatted);
            } else {
                broadcastTime.setVisibility(View.GONE);
            }
            // Visibility follows the program's channel name, the same value held in the local
            // variable.
            if (watchableTvProgram.getChannelName() != null) {
                this.channelName.setVisibility(View.VISIBLE);
                this.channelName.setText(channelName);
            } else {
                this.channelName.setVisibility(View.GONE);
            }
            // Show the availability text on the same row unless the layout reaches past the
            // right margin guideline, in which case it is shown on the next row instead
            if (expireDateText != null) {
                availabilityText.setVisibility(View.VISIBLE);
                availabilityText.setText(expireDateText);
                // Needs measured positions, so it waits until the row is attached, then compares
                // the right edge of the metadata layout, and of the tablet container when present,
                // with the guideline's x. Once decided it removes itself and returns false, which
                // cancels that frame's draw.
                itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (itemView.isAttachedToWindow()) {
                            // if the layout overlaps the guideline, move the text to the next row
                            if (channelMetadataLayout.getRight() > rightMargin.getX() || (tabletLandScapeContainer != null && tabletLandScapeContainer.getRight() > rightMargin.getX())) {
                                availabilityText.setVisibility(View.GONE);
                                nextRowAvailabilityText.setVisibility(View.VISIBLE);
                                nextRowAvailabilityText.setText(expireDateText);
                            } else {
                                nextRowAvailabilityText.setVisibility(View.GONE);
                            }

                            itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                            return false;
                        }
                        return true;
                    }
                });
            } else {
                availabilityText.setVisibility(View.GONE);
                nextRowAvailabilityText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the cover image through the shared helper; with no image the cover is left untouched.
     */
    private void onMetadataAvailable(final Metadata metadata) {
        Image image = WatchableDetailsBase.getCoverImage(watchable, metadata);
        if (image != null) {
            cover.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Waits until the cover is attached so its width and height are measured
                    // before asking for a scaled URL.
                    if (cover.isAttachedToWindow()) {
                        // The URL is requested for the cover's measured size; a null URL leaves
                        // the cover unchanged.
                        String url = image.getScalerImage(cover.getWidth(), cover.getHeight());
                        if (url != null) {
                            int width = UiUtility.getScreenWidth(UiUtility.getActivityFromContext(cover.getContext()));
                            // A zero or negative screen width, for example when no activity can be
                            // found from the context, falls back to 1920.
                            if (width <= 0) {
                                // Fall back to a full HD width
                                width = 1920;
                            }
                            // resize(width, 0) keeps the aspect ratio, and onlyScaleDown stops
                            // images narrower than the screen from being enlarged.
                            Picasso.get()
                                    .load(url)
                                    .resize(width, 0)
                                    .onlyScaleDown()
                                    .into(cover);
                        }
                        // Removed and returns false whether or not a URL came back, so each
                        // metadata result starts at most one load.
                        cover.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Picks one action in fixed priority: first download link, then purchasables, then TV program
     * versions, then a deletable recording, else the control is hidden. An item with both a
     * download link and purchasables shows download.
     */
    private void updateDownloadButton() {
        final DownloadLink downloadLink = watchable.getVideo() != null && !Utility.isEmpty(watchable.getVideo().getDownloadLinks()) ? watchable.getVideo().getDownloadLinks().get(0) : null;
        if (downloadLink != null) {
            setDownloadAction();
        } else if (watchable.getPurchasables() != null) {
            setPurchaseAction();
        } else if (watchable instanceof WatchableTvProgram && ((WatchableTvProgram) watchable).getVersions() != null) {
            setVersionsAction();
        } else if (watchable instanceof WatchableTvProgram && ((WatchableTvProgram) watchable).getDeleteRecordedProgram() != null) {
            setDeleteAction();
        } else {
            hideDownloadButton();
        }
    }

    private void hideDownloadButton() {
        ConstraintSet constraintSet = new ConstraintSet();
        // The tablet landscape container holds the control when present; otherwise the row root
        // does.
        ConstraintLayout layoutToChange = tabletLandScapeContainer != null ? tabletLandScapeContainer : root;
        constraintSet.clone(layoutToChange);

        // Clearing the tag keeps purchaseListener from reading a previous item if the listener
        // were still attached.
        if (download != null) {
            download.setImageDrawable(null);
            download.setTag(R.id.memo_episode_watchable, null);
            download.setOnClickListener(null);
        } else if (button != null) {
            button.setLeftDrawableResource(null);
            button.setTag(R.id.memo_episode_watchable, null);
            button.setOnClickListener(null);
        }
        // Both ids are set because a layout contains one control or the other.
        constraintSet.setVisibility(R.id.download_button, View.GONE);
        constraintSet.setVisibility(R.id.button, View.GONE);
        constraintSet.applyTo(tabletLandScapeContainer != null ? tabletLandScapeContainer : root);
        // Re-ellipsizes the description after the control's visibility changed.
        setDescriptionText();
    }

    /**
     * Shows the shared download drawable; a click passes it to the model together with the bound
     * item.
     */
    private void setDownloadAction() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);

        if (download != null) {
            download.setImageDrawable(downloadDrawable);
            download.setOnClickListener(v -> model.downloadClicked(v.getContext(), watchable, downloadDrawable));
        } else if (button != null) {
            button.setLeftDrawableResource(downloadDrawable);
            button.setText(R.string.download_to_device);
            button.setOnClickListener(v -> model.downloadClicked(v.getContext(), watchable, downloadDrawable));
        }
        constraintSet.setVisibility(R.id.download_button, View.VISIBLE);
        constraintSet.setVisibility(R.id.button, View.VISIBLE);
        constraintSet.applyTo(root);
        // Runs after the drawable is installed so the identity check in updateDownloadDrawable
        // passes and the current download state shows at once.
        updateDownloadDrawable(watchable.getId());
        setDescriptionText();
    }

    /**
     * Shows the euro icon and stores the item in the tag that purchaseListener reads.
     */
    private void setPurchaseAction() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);

        if (download != null) {
            download.setImageResource(R.drawable.ic_euro);
            download.setTag(R.id.memo_episode_watchable, watchable);
            download.setOnClickListener(purchaseListener);
        } else if (button != null) {
            button.setLeftIconResource(R.drawable.ic_euro);
            button.setTag(R.id.memo_episode_watchable, watchable);
            button.setOnClickListener(purchaseListener);
            button.setText(R.string.purchase_button);
        }
        constraintSet.setVisibility(R.id.download_button, View.VISIBLE);
        constraintSet.setVisibility(R.id.button, View.VISIBLE);
        constraintSet.applyTo(root);
        setDescriptionText();
    }

    /**
     * Shows the versions icon; a click asks the model to open the versions view for the bound
     * item.
     */
    private void setVersionsAction() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);

        if (download != null) {
            download.setImageResource(R.drawable.ic_bullets_light);
            download.setOnClickListener(v -> model.showVersionsViewForWatchable(watchable));
        } else if (button != null) {
            button.setLeftIconResource(R.drawable.ic_bullets_light);
            button.setOnClickListener(v -> model.showVersionsViewForWatchable(watchable));
            button.setText(R.string.versions_button_text);
        }
        constraintSet.setVisibility(R.id.download_button, View.VISIBLE);
        constraintSet.setVisibility(R.id.button, View.VISIBLE);
        constraintSet.applyTo(root);
        setDescriptionText();
    }

    /**
     * Shows the delete icon; a click asks the model to delete the bound recording.
     */
    private void setDeleteAction() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);

        if (download != null) {
            download.setImageResource(R.drawable.ic_delete_light);
            download.setOnClickListener(v -> model.deleteEpisodeRecording(watchable));
        } else if (button != null) {
            button.setLeftIconResource(R.drawable.ic_delete_light);
            button.setOnClickListener(v -> model.deleteEpisodeRecording(watchable));
            button.setText(R.string.rec_delete);
        }
        constraintSet.setVisibility(R.id.download_button, View.VISIBLE);
        constraintSet.setVisibility(R.id.button, View.VISIBLE);
        constraintSet.applyTo(root);
        setDescriptionText();
    }

    /**
     * Re-ellipsizes the trimmed description without touching the line limit, which the truncation
     * subscription sets.
     */
    private void setDescriptionText() {
        TextViewEllipsizer.setEllipsizedText(description, watchable.getDescription() != null ? watchable.getDescription().trim() : "",
                itemView.getResources().getString(R.string.more_ellipsis), linkColor);
    }

    /**
     * Only TV programs; when the recording state is null both icons keep their previous
     * visibility. ONGOING shows each cancel icon only when its link exists, and any other state
     * hides both.
     */
    private void updateRecordingButtons() {
        if (!(watchable instanceof WatchableTvProgram)) {
            return;
        }

        WatchableTvProgram tvProgram = (WatchableTvProgram) watchable;

        final Link cancelIndividualRecording = tvProgram.getCancelIndividualRecording();
        final Link cancelWildcardRecording = tvProgram.getCancelWildcardRecording();

        if (tvProgram.getRecordingState() != null) {
            switch (tvProgram.getRecordingState()) {
                case ONGOING:
                    cancelRecording.setOnClickListener(v -> model.cancelEpisodeRecording(watchable, itemView.getContext()));
                    cancelRecording.setVisibility(cancelIndividualRecording != null ? View.VISIBLE : View.GONE);

                    cancelRecordingRule.setOnClickListener(v -> model.cancelEpisodeRecording(watchable, itemView.getContext()));
                    cancelRecordingRule.setVisibility(cancelWildcardRecording != null ? View.VISIBLE : View.GONE);
                    break;
                default:
                    cancelRecording.setVisibility(View.GONE);
                    cancelRecordingRule.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the download manager's state for assetId on the shared drawable and, in IconButton
     * layouts, on the button label.
     */
    private void updateDownloadDrawable(String assetId) {
        Drawable imageViewDrawable = null;
        if (download != null) {
            imageViewDrawable = download.getDrawable();
        } else if (button != null) {
            imageViewDrawable = button.getLeftIcon();
        }
        // Only reflect the download state while the download drawable is shown.
        if (watchable != null && imageViewDrawable == downloadDrawable) {
            final PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
            // Within this block the local download is an ExoPlayer Download and shadows the
            // ImageView field of the same name.
            Download download = downloadManager.getDownloads().get(assetId);
            if (download != null || downloadManager.isRequestPending(assetId)) {
                // A pending request takes precedence over any stored download and is shown as a
                // synthetic queued Download with all progress fields zero.
                if (downloadManager.isRequestPending(assetId)) {
                    downloadDrawable.update(new Download(null,
                            Download.STATE_QUEUED, 0,
                            0, 0,
                            Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE));
                    if (button != null) {
                        button.setText(R.string.offline_queued);
                    }
                } else {
                    downloadDrawable.update(download);
                    if (button != null) {
                        if (download == null) {
                            button.setText(R.string.download_to_device);
                        } else {
                            switch (download.state) {
                                case Download.STATE_QUEUED:
                                    button.setText(R.string.offline_queued);
                                    break;
                                case Download.STATE_FAILED:
                                    button.setText(R.string.offline_failed);
                                    break;
                                case Download.STATE_DOWNLOADING:
                                    button.setText(R.string.downloading);
                                    break;
                                case Download.STATE_COMPLETED:
                                    // A completed download whose license validity is zero or less
                                    // is labelled as expired.
                                    long licenseValidity = downloadManager.getLicenseValidity(download);
                                    if (licenseValidity <= 0) {
                                        button.setText(R.string.offline_licence_expired);
                                    } else {
                                        button.setText(R.string.downloaded_to_device);
                                    }
                                    break;
                                case Download.STATE_REMOVING:
                                    button.setText(R.string.removing);
                                    break;
                                // Other states, such as stopped or restarting, leave the button
                                // label as it was.
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else {
                // No stored download and nothing pending: the drawable shows no state and the
                // button shows the default label.
                downloadDrawable.update((Download) null);
                if (button != null) {
                    button.setText(R.string.download_to_device);
                }
            }
        } else {
            // Reached when no item is bound or another action's icon is shown; resets the drawable
            // and the button label.
            downloadDrawable.update((Download) null);
            if (button != null) {
                button.setText(R.string.download_to_device);
            }
        }
    }
}
