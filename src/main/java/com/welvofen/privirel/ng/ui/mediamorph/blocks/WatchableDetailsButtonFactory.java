/*
 * Inflates and binds the single IconButton of a watchable-details button row, making it a play,
 * download, favorite, subscription or purchase button depending on which update overload the
 * caller invokes. getViewHolder picks the small or full-size layout and builds a MobileViewHolder,
 * which keeps the theme and one DownloadDrawable for its lifetime. Every overload but the trailer
 * one goes through one of the two private update helpers, which set icon, id, background and click
 * listener, and then sets the text, tag and content description for its kind. When a theme is
 * given and defines the relevant color, it recolors backgrounds, text and icons.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.offline.DownloadDrawable;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

abstract class WatchableDetailsButtonFactory {

    /**
     * A true isRoundedButton inflates the small layout. The view is inflated without being
     * attached to the parent, so the RecyclerView can attach it when it places the row.
     */
    static MobileViewHolder getViewHolder(ViewGroup parent, boolean isRoundedButton, ThemeEvaluator theme) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(isRoundedButton ? R.layout.watchable_details_button_small : R.layout.watchable_details_button, parent, false);

        return new MobileViewHolder(view, isRoundedButton, theme);
    }

    public static class MobileViewHolder extends WatchableButtonViewHolder {

        private final String TAG = "MobileViewHolder";
        /**
         * Kept so updateVodHolder can choose the rounded variants of the purchase backgrounds.
         */
        private final boolean useSmallButtons;
        /**
         * One drawable per holder, reused on every bind. It becomes the download button's left
         * icon and is also pushed new states from that button's click listener.
         */
        private final DownloadDrawable drawable;
        private final ThemeEvaluator theme;

        MobileViewHolder(View itemView, boolean isRoundedButton, ThemeEvaluator theme) {
            super(itemView);
            useSmallButtons = isRoundedButton;
            this.theme = theme;
            drawable = new DownloadDrawable(itemView.getContext());
            drawable.setErrorColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        }

        /**
         * With more than one entitlement the button shows a generic program-library label. With
         * exactly one, it uses that entitlement's action title, falling back to a subscribe text
         * named after its service's program library, or else to a generic order text. The list
         * must hold at least one item, because get(0) is read whenever the size is not above one.
         */
        private void setSvodText(final IconButton button, List<Purchasable> entitlements) {
            if (entitlements.size() > 1) {
                button.setText(R.string.vod_purchase_program_library);
            } else {
                Purchasable entitlement = entitlements.get(0);
                String text = entitlement.getActionTitle();
                if (TextUtils.isEmpty(text)) {
                    MetaFactory.MetaProgramLibrary programLibrary = MetaFactory.serviceIdToProgramLibraryMetaData(entitlement.getEntertainmentService());
                    if (programLibrary != null) {
                        Resources res = itemView.getResources();
                        text = res.getString(R.string.program_library_subscribe, res.getString(programLibrary.nameResId));
                    } else {
                        text = itemView.getResources().getString(R.string.product_order);
                    }
                }
                // Only the single-entitlement text is uppercased; the multi-entitlement label is
                // shown as the resource gives it.
                button.setText(text.toUpperCase());
            }
            // Click handlers can read the entitlements back from this tag. The list is copied, so
            // later changes to the caller's list do not reach the stored one.
            button.setTag(R.id.memo_purchasable_list, new ArrayList<>(entitlements));
        }

        /**
         * A price of exactly 0.0 shows the purchasable's own action title, while any other price,
         * such as 3.99, shows the generic purchase label.
         */
        private void setVodText(final IconButton button, Purchasable purchasable, Watchable asset) {
            if (purchasable.getPriceEurWithVat().doubleValue() == 0.0) {
                button.setText(purchasable.getActionTitle());
            } else {
                button.setText(R.string.purchase_button);
            }
            button.setTag(R.id.memo_episode_watchable, asset);
            // TVOD gets "rent_" plus the quality, and EST gets "est_" plus the quality. Other
            // types leave whatever content description the recycled view already had.
            if (purchasable.getType() == Purchasable.Type.TVOD) {
                button.setContentDescription("rent_" + purchasable.getQuality());
            } else if (purchasable.getType() == Purchasable.Type.EST) {
                button.setContentDescription("est_" + purchasable.getQuality());
            }
        }

        /**
         * Takes the left icon as a resource id. The overload below is identical except that it
         * takes a ready Drawable, which the download button needs for its DownloadDrawable.
         */
        private void update(IconButton iconButton, int resIcon, int resBackground, int id, View.OnClickListener listener) {
            iconButton.setLeftIconResource(resIcon);
            iconButton.setId(id);
            iconButton.setBackground(ContextCompat.getDrawable(iconButton.getContext(), resBackground));
            iconButton.setOnClickListener(listener);
        }

        private void update(IconButton iconButton, Drawable drawable, int resBackground, int id, View.OnClickListener listener) {
            iconButton.setLeftDrawableResource(drawable);
            iconButton.setId(id);
            iconButton.setBackground(ContextCompat.getDrawable(iconButton.getContext(), resBackground));
            iconButton.setOnClickListener(listener);
        }

        @Override
        void update(Video video, View.OnClickListener onButtonClickListener) {
            // The inflated layout's root is the IconButton itself, so itemView is cast directly.
            IconButton playButton = (IconButton) itemView;
            update(playButton,
                    R.drawable.ic_notif_play_focus,
                    R.drawable.watchable_details_play_selector,
                    R.id.play_button,
                    onButtonClickListener);
            playButton.setText(video.getTitle());
            // Clears any tag left by an earlier bind of this recycled view.
            playButton.setTag(null);
        }

        @Override
        void update(final Watchable watchable, View.OnClickListener onButtonClickListener) {
            final IconButton downloadButton = (IconButton) itemView;
            // Uses the themed selector only when the theme defines NEUTRAL_400. The download
            // button shares the favorite button's backgrounds.
            int backgroundResource = (theme != null && theme.hasColor(ThemeDefinition.Color.NEUTRAL_400))
                    ? R.drawable.watchable_details_favorite_selector_themed
                    : R.drawable.watchable_details_favorite_selector;
            final PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
            View.OnClickListener clickListener = view -> {
                if (!downloadManager.isDownloaded(watchable)) {
                    // show the pending state right away while the download request is made
                    Download draw = new Download(null, 0, 0, 0, 0, 0, 0);
                    drawable.update(draw);
                }
                onButtonClickListener.onClick(view);
            };
            update(downloadButton,
                    drawable,
                    backgroundResource,
                    R.id.download_button,
                    clickListener);

            if (theme != null && theme.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
                // Each drawable is mutated before tinting, so the color filter does not spread to
                // other views that share the same drawable state.
                Drawable background = downloadButton.getBackground().mutate();
                background.setColorFilter(theme.getColor(ThemeDefinition.Color.NEUTRAL_700), PorterDuff.Mode.SRC_IN);
                downloadButton.setTextColor(theme.getColor(ThemeDefinition.Color.NEUTRAL_700));
                Drawable drawable = downloadButton.getLeftIcon().mutate();
                drawable.setColorFilter(theme.getColor(ThemeDefinition.Color.NEUTRAL_700), PorterDuff.Mode.SRC_IN);
            }

            String currentContentId = watchable.getContentId();
            Download download = downloadManager.getDownloads().get(currentContentId);
            // -1 stands for "no download record", so the switch can treat a missing download like
            // any other state.
            int status = download != null ? download.state : -1;
            switch (status) {
                case -1:
                    downloadButton.setText(downloadButton.getResources().getString(R.string.download_to_device));
                    break;
                case Download.STATE_QUEUED:
                    downloadButton.setText(downloadButton.getResources().getString(R.string.offline_queued));
                    break;
                case Download.STATE_COMPLETED:
                    // Zero or a negative validity means the offline license has run out. In that
                    // case "licence expired" is shown, even though the media is stored.
                    long licenseValidity = downloadManager.getLicenseValidity(download);
                    if (licenseValidity <= 0) {
                        downloadButton.setText(downloadButton.getResources().getString(R.string.offline_licence_expired));
                    } else {
                        downloadButton.setText(downloadButton.getResources().getString(R.string.downloaded_to_device));
                    }
                    break;
                case Download.STATE_DOWNLOADING:
                    downloadButton.setText(downloadButton.getResources().getString(R.string.downloading));
                    break;
                case Download.STATE_FAILED:
                    downloadButton.setText(downloadButton.getResources().getString(R.string.offline_failed));
                    break;
                case Download.STATE_REMOVING:
                    downloadButton.setText(downloadButton.getResources().getString(R.string.removing));
                    break;
                // States with no case here, such as ExoPlayer's stopped or restarting states,
                // leave the text from the previous bind.
                default:
                    break;
            }
            // A pending request takes precedence over the stored record, so the icon keeps the
            // pending look set by the click listener until the manager reports otherwise. Without
            // a pending request, the drawable gets the real record, which is null when none
            // exists.
            if (downloadManager.isRequestPending(watchable)) {
                Download draw = new Download(null, 0, 0, 0, 0, 0, 0);
                drawable.update(draw);
            } else {
                drawable.update(download);
            }
            downloadButton.setTag(null);
        }

        @Override
        void update(WatchableTrailer trailer, View.OnClickListener onButtonClickListener) {
            // trailers get no button here
        }

        @Override
        void update(boolean isFavorite, View.OnClickListener onButtonClickListener) {
            // Fills in the default favourite texts and delegates to the four-argument overload.
            final  IconButton favoriteButton = (IconButton) itemView;
            Resources res = favoriteButton.getResources();
            String enabledText = res.getString(R.string.vod_remove_from_favourites);
            String disabledText = res.getString(R.string.vod_add_to_favorites);
            update(isFavorite, disabledText, enabledText, onButtonClickListener);
        }

        @Override
        void update(boolean isFavorite, String disabledText, String enabledText, View.OnClickListener onButtonClickListener) {
            IconButton atom = ((IconButton) itemView);

            String disabledDescription = itemView.getContext().getString(R.string.watchable_details_description_favorite_off);
            // The enabled description follows the enabled text, so it matches the shown state.
            String enabledDescription = enabledText;
            int iconId;

            if (isFavorite) {
                iconId = R.drawable.ic_favorite_on_gray_bg;
                disabledText = enabledText;
                disabledDescription = enabledDescription;
            } else {
                iconId = R.drawable.ic_favorite_off_gray_bg;
            }

            int backgroundResource = (theme != null && theme.hasColor(ThemeDefinition.Color.NEUTRAL_400))
                    ? R.drawable.watchable_details_favorite_selector_themed
                    : R.drawable.watchable_details_favorite_selector;
            update(atom,
                    iconId,
                    backgroundResource,
                    0,
                    onButtonClickListener);
            atom.setText(disabledText);

            if (theme != null && theme.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
                Drawable background = atom.getBackground().mutate();
                background.setColorFilter(theme.getColor(ThemeDefinition.Color.NEUTRAL_700), PorterDuff.Mode.SRC_IN);
                atom.setTextColor(theme.getColor(ThemeDefinition.Color.NEUTRAL_700));
                Drawable drawable = atom.getLeftIcon().mutate();
                drawable.setColorFilter(theme.getColor(ThemeDefinition.Color.NEUTRAL_700), PorterDuff.Mode.SRC_IN);
            }

            atom.setContentDescription(disabledDescription);
            // Stores the shown state as a Boolean tag, for the click handler to read.
            atom.setTag(isFavorite);
        }

        @Override
        public void updateSvodHolder(List<Purchasable> entitlements, View.OnClickListener onButtonClickListener) {
            IconButton button = (IconButton) itemView;
            // A subscription button shows no left icon (resource 0). Its background is tinted with
            // the theme's BUTTON color when a theme is given.
            update(button,
                    0,
                    R.drawable.watchable_details_service_purchase_selector,
                    0,
                    onButtonClickListener);
            if (theme != null) {
                theme.applyColor(ThemeDefinition.Color.BUTTON, button.getBackground());
            }

            setSvodText(button, entitlements);
        }

        @Override
        void updateVodHolder(Purchasable purchasable,
                             Integer chipId,
                             View.OnClickListener onButtonClickListener,
                             Watchable watchable) {
            IconButton button = (IconButton) itemView;

            int iconId = 0;
            int backgroundId;

            // A chip id takes precedence: it becomes the icon, and the service-purchase background
            // is used whatever the purchasable's type. Without one, EST and other types get their
            // own purchase backgrounds, in rounded form when the holder was built for small
            // buttons.
            if (chipId != null) {
                iconId = chipId;
                backgroundId = R.drawable.watchable_details_service_purchase_selector;
            } else if (purchasable.getType() == Purchasable.Type.EST) {
                backgroundId = useSmallButtons ? R.drawable.watchable_details_est_purchase_selector_rounded : R.drawable.watchable_details_est_purchase_selector;
            } else {
                backgroundId = useSmallButtons ? R.drawable.watchable_details_purchase_selector_rounded : R.drawable.watchable_details_purchase_selector;
            }

            update(button, iconId, backgroundId, 0, onButtonClickListener);
            if (theme != null) {
                theme.applyColor(ThemeDefinition.Color.BUTTON, button.getBackground());
            }

            // The text is set after the background and tint, and setVodText also stores the
            // watchable in the tag.
            setVodText(button, purchasable, watchable);
        }
    }
}
