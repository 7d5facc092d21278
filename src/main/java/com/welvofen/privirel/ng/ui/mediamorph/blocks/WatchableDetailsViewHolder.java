/*
 * Renders the header of a watchable's details page from a WatchableDetailsModel and keeps it in
 * step with the model through RxJava subscriptions. The constructor looks up and themes the views
 * and attaches the listeners that need no data. ensureListeningToModel then subscribes to the
 * model, and each emission reaches an update method: onWatchableUpdated for the texts, metadata
 * rows and text buttons, updateActionButton for the main and recording buttons, and separate
 * handlers for favorite, download and cover. After a watchable update, margins are recomputed from
 * the final child visibilities. Two one-shot pre-draw listeners then move the content quality
 * block or wrap the button flow once real positions are known. Nothing is shown until
 * ensureListeningToModel runs, and stop drops the subscriptions until it is called again.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.ui.TextViewEllipsizer;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.deeplink.DeepLinkUtil;
import com.welvofen.privirel.ng.ui.mediamorph.WatchablePurchaseUtil;
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel;
import com.welvofen.privirel.ng.ui.offline.DownloadDrawable;
import com.welvofen.privirel.ng.ui.partner.ExternalAppUtil;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.offline.Download;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kotlin.Pair;
import kotlin.Triple;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.AudioTrack;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.PlayLink;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Quality;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.UpcomingOfferReleaseDates;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;
import privirel.ng.mediamorph.data.WatchableTvProgram;

/**
 * Keeps views, theme-derived values and the multichannel flag as state. The watchable itself is
 * never stored in a field; it is captured by the click listeners set during each update.
 */
public class WatchableDetailsViewHolder extends WatchableDetailsBase {
    /**
     * Becomes true when an audio track reports more than two channels. This class never sets it
     * back to false, and the multichannel logo is only ever made visible here, never hidden.
     */
    private boolean multiChannel = false;

    /**
     * Passed unchanged to the trailer player, the external app opener and model.play; not
     * otherwise read here.
     */
    private Container container;

    private final WatchableDetailsModel model;
    private final ImageView cover;
    private final TextView title;
    private final TextView rating;
    private final TextView year;
    private final TextView seasons;
    private final TextView genres;
    private final TextView availabilityField;
    private final LinearLayout warningLayout;
    private final TextView description;
    private final TextView shareButton;
    private final TextView favoriteButton;
    private final TextView trailerButton;
    private final TextView downloadButton;
    private final TextView deleteButton;
    private final TextView cancelButton;
    private final TextView versionsButton;
    private final ImageView multichannelLogo;
    private final ImageView videoQualityLogo;
    private final IconButton ctaButton;
    private final IconButton ctaButtonSecond;
    private final IconButton ctaButtonThird;
    private final LinearLayout metaRow1;
    private final LinearLayout metaRow2;
    private final LinearLayout metaRow3;
    private final LinearLayout contentQuality;
    private final LinearLayout buttonRow;
    /**
     * Its x position is the right limit for both pre-draw checks: the buttons barrier in
     * updateButtonRowAlignment and the second meta row in updateMetaRowLayouts.
     */
    private final Guideline pageRightEdge;
    /**
     * Null in layouts without a view_right_margin view, because findViewById returns null for an
     * id it cannot find. A non-null value makes updateButtonRowAlignment skip its wrap check
     * entirely.
     */
    @Nullable
    private final Guideline tabletLandscapePageRightEdge;
    /**
     * Follows the right edge of the action buttons, so an x beyond pageRightEdge means the buttons
     * overflow a single row.
     */
    private final Barrier buttonsRightEdge;
    /**
     * Switched between no wrapping and aligned wrapping with two elements per row by
     * updateButtonRowAlignment, on every watchable update.
     */
    private final Flow buttonFlow;
    private final LinearLayout channelMetadataLayout;
    private final TextView channelName;
    private final TextView broadcastTime;

    /**
     * One instance serves as the download button's top icon for the holder's whole life.
     * updateDownloadState feeds it the current Download, and the download click hands it to
     * model.downloadClicked.
     */
    private final DownloadDrawable downloadDrawable;

    /**
     * Color of the "more" suffix that TextViewEllipsizer appends to a truncated description;
     * chosen once in the constructor.
     */
    @ColorInt
    private final int linkColor;

    /**
     * Runs once per holder: it resolves every view by id, attaches the listeners that need no
     * watchable data, and applies the theme. Data-dependent listeners, texts and visibilities are
     * set later by the update methods, so the views show their layout defaults until the first
     * model emission arrives.
     */
    WatchableDetailsViewHolder(final View itemView, ThemeEvaluator evaluator, WatchableDetailsModel model, Container container) {
        super(itemView);

        // The fixed light metadata background is used only when the theme defines no NEUTRAL
        // color; otherwise the item keeps the background it already has.
        if(!evaluator.hasColor(ThemeDefinition.Color.NEUTRAL))
            itemView.setBackgroundResource(R.color.metadata_view_light_background);

        this.container = container;
        this.model = model;
        this.cover = itemView.findViewById(R.id.cover);
        this.title = itemView.findViewById(R.id.title);
        this.rating = itemView.findViewById(R.id.rating);
        this.year = itemView.findViewById(R.id.year);
        this.seasons = itemView.findViewById(R.id.seasons);
        this.genres = itemView.findViewById(R.id.genres);
        this.availabilityField = itemView.findViewById(R.id.availability_text);
        this.warningLayout = itemView.findViewById(R.id.warning_layout);
        this.description = itemView.findViewById(R.id.description);
        this.shareButton = itemView.findViewById(R.id.share);
        this.favoriteButton = itemView.findViewById(R.id.favorite);
        this.trailerButton = itemView.findViewById(R.id.trailer);
        this.downloadButton = itemView.findViewById(R.id.download);
        this.deleteButton = itemView.findViewById(R.id.delete);
        this.cancelButton = itemView.findViewById(R.id.cancel);
        this.versionsButton = itemView.findViewById(R.id.versions);
        this.multichannelLogo = itemView.findViewById(R.id.multichannel_logo);
        this.videoQualityLogo = itemView.findViewById(R.id.video_quality_logo);
        this.ctaButton = itemView.findViewById(R.id.cta_button);
        this.ctaButtonSecond = itemView.findViewById(R.id.cta_button_secondary_1);
        this.ctaButtonThird = itemView.findViewById(R.id.cta_button_secondary_2);
        this.metaRow1 = itemView.findViewById(R.id.meta_row_1);
        this.metaRow2 = itemView.findViewById(R.id.meta_row_2);
        this.metaRow3 = itemView.findViewById(R.id.meta_row_3);
        this.contentQuality = itemView.findViewById(R.id.content_quality);
        this.buttonRow = itemView.findViewById(R.id.button_row);
        this.pageRightEdge = itemView.findViewById(R.id.right_margin);
        this.tabletLandscapePageRightEdge = itemView.findViewById(R.id.view_right_margin);
        this.buttonsRightEdge = itemView.findViewById(R.id.buttons_barrier);
        this.buttonFlow = itemView.findViewById(R.id.button_flow);
        this.channelMetadataLayout = itemView.findViewById(R.id.channel_metadata_layout);
        this.channelName = itemView.findViewById(R.id.channel_name);
        this.broadcastTime = itemView.findViewById(R.id.broadcast_time);

        // The trailer is read from the view tag, which updateButtons sets for each watchable.
        // Before any binding the tag is null and a click does nothing.
        this.trailerButton.setOnClickListener(view -> {
            WatchableTrailer trailer = (WatchableTrailer) view.getTag();
            if (trailer != null) {
                PlayerHelper.openPlayablePlayer(trailer, container, view.getContext());
            }
        });
        // Built once with the icon size dimension and installed as the top compound drawable; the
        // same call clears the left, right and bottom slots.
        this.downloadDrawable = new DownloadDrawable(downloadButton.getContext(), R.dimen.vod_download_button_icon_size);
        this.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, this.downloadDrawable, null, null);

        // The click only asks the model to flip truncation. The new flag comes back through
        // observeDescriptionTruncation and onWatchableUpdated redraws the text, so no view state
        // changes here directly.
        this.description.setOnClickListener(view -> model.toggleDescriptionTruncated(null));

        // Title and description get the NEUTRAL_700 role; the next call gives the secondary labels
        // and text buttons the separate NEUTRAL_600 role.
        evaluator.apply(ThemeDefinition.Color.NEUTRAL_700,
                title,
                description
        );

        evaluator.apply(ThemeDefinition.Color.NEUTRAL_600,
                genres,
                rating,
                year,
                seasons,
                availabilityField,
                favoriteButton,
                shareButton,
                trailerButton,
                downloadButton,
                deleteButton,
                cancelButton,
                versionsButton,
                channelName,
                broadcastTime
        );
        // The three call-to-action buttons theme themselves through IconButton.applyTheme rather
        // than through evaluator.apply.
        this.ctaButton.applyTheme(evaluator);
        this.ctaButtonSecond.applyTheme(evaluator);
        this.ctaButtonThird.applyTheme(evaluator);

        // Without NEUTRAL_600 in the theme, the download icon keeps whatever color
        // DownloadDrawable starts with.
        if (evaluator.hasColor(ThemeDefinition.Color.NEUTRAL_600)) {
            this.downloadDrawable.setColor(evaluator.getColor(ThemeDefinition.Color.NEUTRAL_600));
        }

        // For the "More" button we prefer the link color, but other options are supported as well, in specific order of priority.
        if (evaluator.hasColor(ThemeDefinition.Color.LINK)) {
            this.linkColor = evaluator.getColor(ThemeDefinition.Color.LINK);
        } else if (evaluator.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
            this.linkColor = evaluator.getColor(ThemeDefinition.Color.NEUTRAL_700);
        } else {
            // Last fallback, so that linkColor, a final field, is assigned on every path even when
            // the theme defines neither color.
            this.linkColor = itemView.getResources().getColor(R.color.neutral_700);
        }
    }

    /**
     * Handler for the main button's external-app mode. updateActionButton stores the watchable in
     * the button tag just before wiring this, so the cast reads that watchable.
     */
    private void onClickExternalDeeplink(View view) {
        final Watchable watchable = (Watchable) view.getTag();
        ExternalAppUtil.openExternalApp(watchable, this.container, view.getContext());
    }

    /**
     * Receives null when the model's favorite Optional is empty, which hides the button. True or
     * false swaps both the like icon variant and the spoken description, so screen readers match
     * the icon.
     */
    private void onFavoriteStatusUpdated(Boolean isFavorite) {
        if (isFavorite == null) {
            this.favoriteButton.setVisibility(View.GONE);
            return;
        }

        this.favoriteButton.setVisibility(View.VISIBLE);
        if (isFavorite) {
            this.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_like_filled, 0, 0);
            this.favoriteButton.setContentDescription(itemView.getContext().getString(R.string.watchable_details_description_favorite_on));
        } else {
            this.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_like, 0, 0);
            this.favoriteButton.setContentDescription(itemView.getContext().getString(R.string.watchable_details_description_favorite_off));
        }
    }

    /**
     * Called for every combined emission of watchable, metadata and truncation flag, so most
     * fields decide their text and visibility afresh on each call. Fields are set top to bottom,
     * then buttons and download state. The margin and wrap passes come last because they depend on
     * which children ended up visible.
     */
    private void onWatchableUpdated(Watchable watchable, Metadata metadata, boolean isDescriptionTruncated) {
        this.title.setText(watchable.getName());

        // When Utility.isEmpty rejects the description, the view is hidden and its old text is
        // left in place.
        if (Utility.isEmpty(watchable.getDescription())) {
            description.setVisibility(View.GONE);
        }
        else {
            // When truncated, at most 3 lines are shown, with the colored "more" suffix. When
            // untruncated, Integer.MAX_VALUE lifts the limit.
            this.description.setMaxLines(isDescriptionTruncated ? 3 : Integer.MAX_VALUE);
            TextViewEllipsizer.setEllipsizedText(this.description, watchable.getDescription(),
                    itemView.getResources().getString(R.string.more_ellipsis), linkColor);
            description.setVisibility(View.VISIBLE);
        }

        // An empty joined genre string hides the genres label instead of leaving a blank entry in
        // the row.
        String genreString = getTextListString(watchable.getGenres(), false, 99);
        this.genres.setText(genreString);
        this.genres.setVisibility(Utility.isEmpty(genreString) ? View.GONE : View.VISIBLE);

        // Indicate availability, if available...
        if (watchable.getVideo() != null && !Utility.isEmpty(watchable.getVideo().getSubTitle())) {
            this.availabilityField.setText(watchable.getVideo().getSubTitle());
            this.availabilityField.setVisibility(View.VISIBLE);
        } else {
            UpcomingOfferReleaseDates upcomingOfferReleaseDates = watchable.getUpcomingOfferReleaseDates();
            if (upcomingOfferReleaseDates != null) {
                String releaseDate = upcomingOfferReleaseDates.getTvodReleaseDate(); //Otherwise default to the release date
                if (releaseDate != null && watchable.getVideo() == null) {
                    this.availabilityField.setVisibility(View.VISIBLE);
                    this.availabilityField.setText(releaseDate);
                } else {
                    this.availabilityField.setVisibility(View.GONE);
                }
            } else {
                this.availabilityField.setVisibility(View.GONE);
            }
        }

        // A year of 0 or below counts as unknown and hides the label; otherwise the year is
        // formatted with %d in the app locale.
        if (watchable.getReleaseYear() > 0) {
            this.year.setText(String.format(PrivirelApplication.getLocale(), "%d", watchable.getReleaseYear()));
            this.year.setVisibility(View.VISIBLE);
        }
        else {
            this.year.setVisibility(View.GONE);
        }

        // If there is several seasons in series rather show # of seasons instead.
        if (watchable.getSeriesData() != null && watchable.getSeriesData().getTotalSeasonCount() > 0) {
            // Example: with 3 total seasons, the plural form is picked by 3 and 3 is also
            // substituted into the string. Runtime text is used only when the season count is
            // missing or 0, and the label hides if the runtime is empty too.
            this.seasons.setText(this.seasons.getResources().getQuantityString(R.plurals.seasons_amount, watchable.getSeriesData().getTotalSeasonCount(), watchable.getSeriesData().getTotalSeasonCount()));
            this.seasons.setVisibility(View.VISIBLE);
        } else if (watchable.getRuntime() == null || Utility.isEmpty(watchable.getRuntime().getFormatted())) {
            this.seasons.setVisibility(View.GONE);
        } else {
            this.seasons.setText(watchable.getRuntime().getFormatted());
            this.seasons.setVisibility(View.VISIBLE);
        }

        // getCriticRatings builds one string; an empty result hides the rating label.
        String ratings = getCriticRatings(watchable);
        if (!Utility.isEmpty(ratings)) {
            this.rating.setText(ratings);
            this.rating.setVisibility(View.VISIBLE);
        }
        else {
            this.rating.setVisibility(View.GONE);
        }

        /*
         * Display age restriction and content warnings
         */
        Context context = itemView.getContext();
        // setAgeRatings fills warningLayout with child views, and the layout is shown only when it
        // ends up with at least one child.
        setAgeRatings(watchable, warningLayout, context);
        this.warningLayout.setVisibility(warningLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        UiUtility.getScreenWidth(UiUtility.getActivityFromContext(context));

        // Without metadata the multichannel check is skipped entirely, and the logo keeps its
        // previous state.
        if (metadata != null) {
            List<AudioTrack> audioTracks = metadata.getAudioTracks();
            if (audioTracks != null) {
                for (AudioTrack audioTrack : audioTracks) {
                    try {
                        // Channel counts arrive as strings. "6" parses to 6 and sets the flag, and
                        // "2" does not. A non-numeric value throws NumberFormatException, which is
                        // swallowed so the remaining tracks are still checked. The first track
                        // above 2 ends the loop.
                        if (Integer.parseInt(audioTrack.getChannels()) > 2) {
                            multiChannel = true;
                            break;
                        }
                    } catch (NumberFormatException ex) {
                        // Invalid value for audio track channels
                    }
                }
            }

            if (multiChannel) {
                multichannelLogo.setVisibility(View.VISIBLE);
            }
        }

        // Buttons are updated before updateMargins and updateButtonRowAlignment, because both read
        // the visibilities that updateButtons sets.
        updateButtons(watchable);

        // Shows the stored download state right away; later changes arrive through the download
        // subscription in ensureListeningToModel.
        updateDownloadState(watchable.getId());

        updateChannelMetadataLayout(watchable);
        updateMargins();
        // Must follow the visibility changes above, since updateMetaRowLayouts decides
        // contentQuality's visibility from its children and recomputes the per-row margins.
        updateMetaRowLayouts();
        updateButtonRowAlignment();
    }

    /**
     * Fills the recording call-to-action buttons for a TV program; the casts require a
     * WatchableTvProgram, which updateActionButton checks before calling. When the watchable is
     * playable, the main button stays for playback and recording starts at the second button;
     * otherwise recording starts at the main button. The boolean passed to model.startRecording is
     * true exactly when that button carries the series label.
     */
    private void recordingButtons(final Watchable watchable) {
        Link individual = ((WatchableTvProgram) watchable).getSetIndividualRecording();
        Link series = ((WatchableTvProgram) watchable).getSetWildcardRecording();

        // Without an individual recording, the first recording button records the series, if possible.
        int recordString;
        // Label for the first recording button. With an individual link, films read as a plain
        // record and everything else as recording the episode. With only a series link it records
        // the series, and with neither it gets the empty string.
        if (individual != null) {
            recordString = "film".equals(watchable.getType()) ? R.string.rec_record : R.string.rec_record_episode;
        } else if (series != null) {
            recordString = R.string.rec_record_series;
        } else {
            recordString = R.string.empty_string;
        }
        int seriesString = R.string.rec_record_series;
        int empty = R.string.empty_string;

        // Decides whether the recording buttons shift one slot to the right, leaving the main
        // button for playback.
        boolean isPlayable = watchable.getVideo() != null && !Utility.isEmpty(watchable.getVideo().getPlayLinks());

        //single record only
        if (individual != null && series == null || individual == null && series == null) {
            if (isPlayable) {
                this.ctaButtonSecond.setText(recordString);
                this.ctaButtonSecond.setOnClickListener(view -> model.startRecording(watchable, individual == null && series != null));
                this.ctaButtonSecond.setVisibility(individual == null && series == null ? View.GONE : View.VISIBLE);
                this.ctaButtonThird.setText(individual != null && series != null ? seriesString : empty);
                this.ctaButtonThird.setOnClickListener(view -> model.startRecording(watchable, individual != null && series != null));
                this.ctaButtonThird.setVisibility(individual == null || series == null ? View.GONE : View.VISIBLE);
            } else {
                this.ctaButton.setText(recordString);
                this.ctaButton.setOnClickListener(view -> model.startRecording(watchable, individual == null && series != null));
                this.ctaButton.setVisibility(individual == null && series == null ? View.GONE : View.VISIBLE);
                this.ctaButtonSecond.setText(individual != null && series != null ? seriesString : empty);
                this.ctaButtonSecond.setOnClickListener(view -> model.startRecording(watchable, individual != null && series != null));
                this.ctaButtonSecond.setVisibility(individual == null || series == null ? View.GONE : View.VISIBLE);
            }
        }

        //record only series
        else if (individual == null && series != null) {

            if (isPlayable) {
                this.ctaButtonSecond.setText(recordString);
                this.ctaButtonSecond.setOnClickListener(view -> model.startRecording(watchable, individual == null && series != null));
                this.ctaButtonSecond.setVisibility(View.VISIBLE);
                this.ctaButtonThird.setText(empty);
                this.ctaButtonThird.setOnClickListener(view -> model.startRecording(watchable, individual != null && series != null));
                this.ctaButtonThird.setVisibility(View.GONE);
            } else {
                this.ctaButton.setText(recordString);
                this.ctaButton.setOnClickListener(view -> model.startRecording(watchable, individual == null && series != null));
                this.ctaButton.setVisibility(View.VISIBLE);
                this.ctaButtonSecond.setText(empty);
                this.ctaButtonSecond.setOnClickListener(view -> model.startRecording(watchable, individual != null && series != null));
                this.ctaButtonSecond.setVisibility(View.GONE);
            }
        }
        //record both single and series
        else {
            if (isPlayable) {
                this.ctaButtonSecond.setText(recordString);
                this.ctaButtonSecond.setOnClickListener(view -> model.startRecording(watchable, individual == null && series != null));
                this.ctaButtonSecond.setVisibility(View.VISIBLE);
                this.ctaButtonThird.setText(seriesString);
                this.ctaButtonThird.setOnClickListener(view -> model.startRecording(watchable, individual != null && series != null));
                this.ctaButtonThird.setVisibility(View.VISIBLE);
            } else {
                this.ctaButton.setText(recordString);
                this.ctaButton.setOnClickListener(view -> model.startRecording(watchable, individual == null && series != null));
                this.ctaButton.setVisibility(View.VISIBLE);
                this.ctaButtonSecond.setText(seriesString);
                this.ctaButtonSecond.setOnClickListener(view -> model.startRecording(watchable, individual != null && series != null));
                this.ctaButtonSecond.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null quality clears the image and hides the logo; any drawable that loads makes it
     * visible.
     */
    private void setQualityIcon(@Nullable Quality quality) {
        Drawable maxQuality = null;
        if(quality != null)
            maxQuality = ResourcesCompat.getDrawable(itemView.getResources(), quality.getDrawable(), null);
        videoQualityLogo.setImageDrawable(maxQuality);
        videoQualityLogo.setVisibility(maxQuality != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses the main button's role in order. Purchasables present means buy or claim a free
     * offer. No playable video means a recording status, an external app link or nothing. A
     * playable video means play. Enabled is reset to true first because the scheduled-recording
     * case disables this reused button. Afterwards, the second and third buttons go to
     * recordingButtons or are hidden.
     */
    private void updateActionButton(List<Purchasable> purchasables, Watchable watchable) {
        Quality quality = null;
        this.ctaButton.setEnabled(true);

        if (!Utility.isEmpty(purchasables)) {
            // The first purchasable priced at exactly 0 counts as free. Example: prices 0 and 4.99
            // pick the free one and show its own action title. A single 3.99 offer is preselected.
            // Offers of 3.99 and 5.99 leave the selection null, so purchaseClicked receives null.
            Purchasable free = purchasables.stream()
                    .filter(purchasable -> purchasable.getPriceEurWithVat().doubleValue() == 0)
                    .findFirst().orElse(null);

            Purchasable selected = null;
            if (free != null) {
                this.ctaButton.setText(free.getActionTitle());
                selected = free;
            }
            else if (purchasables.size() == 1) {
                selected = purchasables.get(0);
                this.ctaButton.setText(R.string.purchase_button);
            }
            else {
                this.ctaButton.setText(R.string.purchase_button);
            }
            // A separate final copy is needed because selected is reassigned above, and lambdas
            // may only capture effectively final locals.
            final Purchasable finalSelected = selected;
            this.ctaButton.setOnClickListener(view -> model.purchaseClicked(view.getContext(), finalSelected));
            this.ctaButton.setVisibility(View.VISIBLE);

            quality = WatchablePurchaseUtil.remapQualityToExisting(purchasables, Quality.HD_4K);
            setQualityIcon(quality);
        } else if (watchable.getVideo() == null || Utility.isEmpty(watchable.getVideo().getPlayLinks())) {
            // Only a TV program whose recording is already SCHEDULED shows a disabled "recording
            // set" button. Its click listener is left as it was, and the disabled state blocks
            // clicks.
            if((watchable instanceof WatchableTvProgram) && ((WatchableTvProgram) watchable).getRecordingState() == WatchableTvProgram.RecordingState.SCHEDULED) {
                this.ctaButton.setVisibility(View.VISIBLE);
                this.ctaButton.setEnabled(false);
                this.ctaButton.setText(R.string.rec_recording_set);
            }
            else if (Boolean.TRUE.equals(ExternalAppUtil.isSupportedExternalSourceType(watchable))) {
                this.ctaButton.setTag(watchable);
                this.ctaButton.setOnClickListener(this::onClickExternalDeeplink);
                this.ctaButton.setText(R.string.move_to_button);
                this.ctaButton.setVisibility(View.VISIBLE);
            } else {
                this.ctaButton.setVisibility(View.GONE);
            }
        } else {
            this.ctaButton.setVisibility(View.VISIBLE);
            // Clears any watchable the external-app path may have left in the tag of this reused
            // button.
            this.ctaButton.setTag(null);
            this.ctaButton.setText(watchable.getVideo().getTitle());
            this.ctaButton.setOnClickListener(view -> model.play(watchable, container, view.getContext()));

            // Only the first play link's resolution drives the quality icon; a null first entry
            // leaves the icon as it was.
            PlayLink playLink = watchable.getVideo().getPlayLinks().get(0);
            if (playLink != null) {
                quality = playLink.getResolution();
                setQualityIcon(quality);
            }
        }


        // A set-recording link of either kind turns the second and third buttons into recording
        // buttons. Otherwise both are hidden, so recording buttons from a previous watchable
        // disappear.
        if (watchable instanceof WatchableTvProgram
                && (((WatchableTvProgram) watchable).getSetIndividualRecording() != null
                        || ((WatchableTvProgram) watchable).getSetWildcardRecording() != null)) {
            recordingButtons(watchable);
        } else {
            this.ctaButtonSecond.setVisibility(View.GONE);
            this.ctaButtonThird.setVisibility(View.GONE);
        }
    }

    /**
     * Starts each update with the flow on one unwrapped row, then waits for the next pre-draw,
     * when positions are laid out. If the buttons barrier has passed the page edge, the flow wraps
     * to aligned rows of at most 2 elements. Returning false cancels that frame so the changed
     * flow is laid out before drawing. While the item is detached the listener returns true and
     * stays registered; once attached it runs once and removes itself.
     */
    private void updateButtonRowAlignment() {
        // No checking/resizing on landscape tablets.
        if (tabletLandscapePageRightEdge != null)
            return;

        // Reset first so that a holder left in a wrapped state is measured unwrapped again.
        this.buttonFlow.setMaxElementsWrap(Flow.WRAP_NONE);
        this.buttonFlow.setWrapMode(Flow.WRAP_NONE);

        this.itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (itemView.isAttachedToWindow()) {
                    // Forcing wrap_mode=2 (aligned) when the buttons don't fit on one row.
                    if (buttonsRightEdge.getX() > pageRightEdge.getX()) {
                        buttonFlow.setMaxElementsWrap(2);
                        buttonFlow.setWrapMode(Flow.WRAP_ALIGNED);
                    }
                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Sets the visibility and click listener of each text button from the watchable. Each button
     * is hidden when its condition fails, so a reused holder drops buttons that belonged to the
     * previous watchable.
     */
    private void updateButtons(Watchable watchable) {
        boolean isTvProgram = watchable instanceof WatchableTvProgram;

        /*
         * Buttons (Favorite, Trailer, Share)
         */
        if (!isTvProgram && CredentialManager.getInstance(itemView.getContext()).hasCredentials()
                && watchable.supportFavouriteButton()) {
            // Favorites need a non-TV watchable, stored credentials and the watchable's own
            // support flag.
            this.favoriteButton.setOnClickListener(view -> model.toggleFavorite(watchable));
            this.favoriteButton.setVisibility(View.VISIBLE);
        } else {
            this.favoriteButton.setVisibility(View.GONE);
        }

        // A trailer without a preferred play link counts as none. The tag stores the trailer for
        // the constructor's click listener.
        if (watchable.getPreferredTrailer() != null && watchable.getPreferredTrailer().getPreferredPlayLink() != null) {
            this.trailerButton.setVisibility(View.VISIBLE);
            this.trailerButton.setTag(watchable.getPreferredTrailer());
            // Event handler set on ViewHolder constructor.
        } else {
            this.trailerButton.setVisibility(View.GONE);
        }

        // Download appears only when the video lists download links; its label comes from
        // updateDownloadState.
        if (watchable.getVideo() != null && !Utility.isEmpty(watchable.getVideo().getDownloadLinks())) {
            this.downloadButton.setVisibility(View.VISIBLE);
            this.downloadButton.setOnClickListener(view -> model.downloadClicked(view.getContext(), watchable, this.downloadDrawable));
        } else {
            this.downloadButton.setVisibility(View.GONE);
        }

        // A null share link hides the share button; otherwise the content name is passed as both
        // text arguments before the link in the share intent.
        String shareLink = DeepLinkUtil.getWatchableShareLink(shareButton.getContext(), watchable);
        if (shareLink != null) {
            this.shareButton.setVisibility(View.VISIBLE);
            this.shareButton.setOnClickListener(view -> {
                Context ctx = view.getContext();
                ctx.startActivity(IntentHelper.newShareIntent(ctx, watchable.getContentName(), watchable.getContentName(), shareLink));
            });
        } else {
            this.shareButton.setVisibility(View.GONE);
        }

        /*
         * Recording deletion
         */
        if (isTvProgram && ((WatchableTvProgram) watchable).getDeleteRecordedProgram() != null && ((WatchableTvProgram) watchable).getVersions() == null) {
            // Delete is offered only for a recorded program without versions; when versions exist,
            // the versions button below is shown instead.
            this.deleteButton.setVisibility(View.VISIBLE);
            this.deleteButton.setOnClickListener(view -> model.deleteMovieRecording(watchable));
        } else {
            this.deleteButton.setVisibility(View.GONE);
        }

        /*
         * Cancel recording
         */
        if (isTvProgram && (((WatchableTvProgram) watchable).getCancelIndividualRecording() != null
                || ((WatchableTvProgram) watchable).getCancelWildcardRecording() != null)) {
            // Either cancel link is enough to show the single cancel button, and both cases call
            // the same model method.
            this.cancelButton.setVisibility(View.VISIBLE);
            this.cancelButton.setOnClickListener(view -> model.cancelMovieRecording(watchable, itemView.getContext()));
        } else {
            this.cancelButton.setVisibility(View.GONE);
        }

        /*
         * Versions view
         */
        if (isTvProgram && ((WatchableTvProgram) watchable).getVersions() != null) {
            this.versionsButton.setVisibility(View.VISIBLE);
            this.versionsButton.setOnClickListener(view -> model.showVersionsViewForWatchable(watchable));
        } else {
            this.versionsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only TV programs of type "film" get the channel row; for other watchables the method changes
     * nothing. The start time is formatted as epoch milliseconds with pattern d.M.yyyy HH:mm in
     * the app locale, which gives unpadded day and month, a four-digit year and 24-hour time. With
     * neither a positive start time nor a channel name, it returns before touching the layout.
     * Otherwise the layout is shown and each missing part is hidden on its own.
     */
    private void updateChannelMetadataLayout(Watchable watchable) {
        if (watchable instanceof WatchableTvProgram && Objects.equals(watchable.getType(), "film")) {

            WatchableTvProgram watchableTvProgram = (WatchableTvProgram) watchable;

            Format formatter = new SimpleDateFormat("d.M.yyyy HH:mm", PrivirelApplication.getLocale());
            String broadcastTimeFormatted = formatter.format(watchableTvProgram.getStartTimeUTC());

            if (watchableTvProgram.getStartTimeUTC() <= 0 && watchableTvProgram.getChannelName() == null) {
                return;
            }

            this.channelMetadataLayout.setVisibility(View.VISIBLE);

            if (watchableTvProgram.getStartTimeUTC() > 0) {
                this.broadcastTime.setText(broadcastTimeFormatted);
            } else {
                this.broadcastTime.setVisibility(View.GONE);
            }

            if (watchableTvProgram.getChannelName() != null) {
                this.channelName.setText(watchableTvProgram.getChannelName());
            } else {
                this.channelName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A bitmap takes precedence. Without one, the placeholder drawable replaces whatever image the
     * cover held before.
     */
    private void updateCoverImage(@Nullable Bitmap coverImage, Drawable placeHolderDrawable) {
        if (coverImage != null) {
            cover.setImageBitmap(coverImage);
        } else {
            cover.setImageDrawable(placeHolderDrawable);
        }
    }

    /**
     * Looks up this watchable's entry in the download manager's map by id, then repaints the icon
     * and picks the label. A missing entry becomes state -1, a value no ExoPlayer Download state
     * uses, and the drawable is then updated with null.
     */
    private void updateDownloadState(String watchableId) {
        PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        Download download = downloadManager.getDownloads().get(watchableId);

        // -1 means that there is no download for this watchable
        final int downloadState = download != null ? download.state : -1;
        downloadDrawable.update(download);

        switch(downloadState) {
            case Download.STATE_COMPLETED: {
                // A completed download whose license validity is 0 or less is labelled expired
                // instead of downloaded.
                if(downloadManager.getLicenseValidity(download) <= 0)
                    this.downloadButton.setText(R.string.offline_licence_expired);
                else
                    this.downloadButton.setText(R.string.downloaded_to_device);
                break;
            }

            case Download.STATE_QUEUED: {
                this.downloadButton.setText(R.string.offline_queued);
                break;
            }
            case Download.STATE_DOWNLOADING: {
                this.downloadButton.setText(R.string.downloading);
                break;
            }
            case Download.STATE_REMOVING: {
                this.downloadButton.setText(R.string.removing);
                break;
            }
            case Download.STATE_FAILED: {
                this.downloadButton.setText(R.string.offline_failed);
                break;
            }
            case -1: {
                this.downloadButton.setText(R.string.download_to_device);
                break;
            }

            // Other states, such as stopped or restarting, leave the previous label unchanged.
            default: {
                break;
            }
        }
    }

    /**
     * Updating margins for buttons so we know which button is first getting no margin.
     */
    private void updateMargins() {
        // Skips the pass when findViewById found no button_row in this layout.
        if (buttonRow == null)
            return;

        boolean firstVisibleElement = true;
        // The dp values become pixels at the current density and are truncated by the cast. At
        // density 2.0, 16 dp gives 32 px, and the first button's 0 dp stays 0.
        int firstButtonLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                metaRow1.getResources().getDisplayMetrics());
        int buttonLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                metaRow1.getResources().getDisplayMetrics());

        for (int i = 0; i < buttonRow.getChildCount(); ++i) {
            View child = buttonRow.getChildAt(i);
            // The cast relies on children of the LinearLayout carrying LinearLayout params. A
            // child without params gets fresh ones built from the context, and hidden children are
            // left untouched.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();

            if (params == null)
                params = new LinearLayout.LayoutParams(this.buttonRow.getContext(), null);

            if (firstVisibleElement && child.getVisibility() == View.VISIBLE) {
                params.leftMargin = firstButtonLeftMargin;
                params.rightMargin = 0;

                child.setLayoutParams(params);
                firstVisibleElement = false;
            } else if (child.getVisibility() == View.VISIBLE) {
                params.leftMargin = buttonLeftMargin;
                params.rightMargin = 0;

                child.setLayoutParams(params);
            }
        }
    }

    /**
     * Updating Meta row layouts in separate function because of margins.
     */
    private void updateMetaRowLayouts() {
        // Removing from both rows first guarantees the view has no parent before addView, which
        // throws for a view that already has one. It also returns the view to row 2, even if an
        // earlier pre-draw moved it to row 3.
        this.metaRow2.removeView(this.contentQuality);
        this.metaRow3.removeView(this.contentQuality);
        this.metaRow2.addView(this.contentQuality);

        boolean visibleChild = false;
        // contentQuality is shown only if at least one child is visible, so an empty block takes
        // no space or margins.
        for (int i = 0; i < this.contentQuality.getChildCount(); ++i) {
            visibleChild |= this.contentQuality.getChildAt(i).getVisibility() == View.VISIBLE;
        }
        this.contentQuality.setVisibility(visibleChild ? View.VISIBLE : View.GONE);
        // Row 3 is hidden unless it holds a child; after the reset above it no longer holds
        // contentQuality.
        this.metaRow3.setVisibility(this.metaRow3.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        updateMetaRowMargins();

        // Move the content quality to the third row if it doesn't fit on the second one
        this.itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (itemView.isAttachedToWindow()) {
                    // Same one-shot pre-draw pattern as updateButtonRowAlignment. If the second
                    // row's right edge extends past the page guideline, contentQuality moves to
                    // row 3, row 3 becomes visible, and margins are recomputed for the new
                    // arrangement before the frame is drawn.
                    if (metaRow2.getRight() > pageRightEdge.getX()) {
                        metaRow2.removeView(contentQuality);
                        metaRow3.removeView(contentQuality);
                        metaRow3.addView(contentQuality);
                        metaRow3.setVisibility(metaRow3.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                        updateMetaRowMargins();
                    }
                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Same as in {@link #updateMargins} but with meta rows.
     */
    private void updateMetaRowMargins() {
        // Unlike updateMargins, every visible child also gets 8 dp on the right and the later ones
        // 8 dp on the left, while the first visible child of each row keeps 0 dp on the left. The
        // flag is reset per row, so each row has its own first element.
        boolean firstVisibleElement = true;
        int firstButtonLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
                metaRow1.getResources().getDisplayMetrics());
        int buttonLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                metaRow1.getResources().getDisplayMetrics());
        int buttonRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                metaRow1.getResources().getDisplayMetrics());

        LinearLayout[] metaRows = {
                this.metaRow1,
                this.metaRow2,
                this.metaRow3,
        };

        for (LinearLayout row : metaRows) {
            firstVisibleElement = true;
            for (int i = 0; i < row.getChildCount(); ++i) {
                View child = row.getChildAt(i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();

                if (params == null)
                    params = new LinearLayout.LayoutParams(row.getContext(), null);

                if (firstVisibleElement && child.getVisibility() == View.VISIBLE) {
                    params.leftMargin = firstButtonLeftMargin;
                    params.rightMargin = buttonRightMargin;
                    child.setLayoutParams(params);
                    firstVisibleElement = false;
                } else if (child.getVisibility() == View.VISIBLE) {
                    params.leftMargin = buttonLeftMargin;
                    params.rightMargin = buttonRightMargin;
                    child.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Subscribes to observables from the {@link WatchableDetailsModel}. Also clears previous subscriptions.
     */
    public void ensureListeningToModel() {
        // Clearing first disposes the previous subscriptions. Calling this again, for example
        // after stop, therefore does not leave duplicate handlers updating the same views.
        disposables.clear();

        // Observable for general/partial updates of watchable data
        Disposable watchableObserver = Observable.combineLatest(
                        this.model.observeWatchable(),
                        this.model.observeMetadata(),
                        this.model.observeDescriptionTruncation(null),
                        Triple::new
                )
                .subscribe(data -> {
                    // combineLatest waits until each of the three sources has emitted once, then
                    // re-emits on any change, so nothing is rendered before all three have a
                    // value. An absent watchable skips rendering, while absent metadata is passed
                    // on as null.
                    Watchable watchable = data.getFirst().orElse(null);
                    Metadata metadata = data.getSecond().orElse(null);
                    boolean isDescriptionTruncated = data.getThird();
                    if (watchable != null)
                        onWatchableUpdated(watchable, metadata, isDescriptionTruncated);
                });

        // Observable for Purchase button updates
        Disposable purchaseButtonObserver = Observable.combineLatest(
                        this.model.observePurchasables(),
                        this.model.observeWatchable(),
                        Pair::new
                )
                .subscribe(pair -> pair.getSecond().ifPresent(watchable -> updateActionButton(pair.getFirst().orElse(null), watchable)));

        // Observable for favorite status updates
        Disposable favoriteStatusObserver = this.model.observeFavoriteStatus()
                .subscribe(isFavorite -> onFavoriteStatusUpdated(isFavorite.orElse(null)));

        // Observable for download status updates
        Disposable dMObserver = this.model.observeWatchable()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(watchable -> this.model.observeDownloadUpdates(watchable.getId()))
                .subscribe(state -> {
                    // Only onNext notifications carry a value to render; other notification kinds
                    // from the download stream are ignored.
                    if (state.isOnNext())
                        updateDownloadState(state.getValue());
                });

        //Cover Image updates
        Disposable coverImageObserver = this.model.observeCoverImage()
                .subscribe(coverImageData -> coverImageData.ifPresent(imageData -> updateCoverImage(imageData.getFirst(), imageData.getSecond())));

        // Use a Composite to clear all later at once.
        disposables.addAll(watchableObserver, favoriteStatusObserver, purchaseButtonObserver, dMObserver, coverImageObserver);
    }

    /**
     * Only disposes the subscriptions, so the views keep their last content.
     * ensureListeningToModel must run again before further model changes appear.
     */
    @Override
    public void stop() { disposables.clear(); }
}
