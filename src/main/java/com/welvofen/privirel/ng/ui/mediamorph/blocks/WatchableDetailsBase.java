/*
 * A shared base for watchable detail holders that owns a composite of subscriptions for subclasses
 * to release in stop. It also holds static helpers used across the blocks. These pick a near-16:9
 * cover, format the IMDb rating, join a capped list of strings and fill a container with rating
 * icons.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.VodContentIconHelper;
import privirel.ng.mediamorph.data.AgeRating;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.Watchable;

public abstract class WatchableDetailsBase extends RecyclerView.ViewHolder {

    protected final CompositeDisposable disposables = new CompositeDisposable();

    public WatchableDetailsBase(View itemView) {
        super(itemView);
    }

    public abstract void stop();

    /**
     * Picks the first image whose original aspect ratio is close to 16:9, checking the default cover image,
     * cover images, background images and extra images in that order.
     * @return the matching image, the last candidate if none matches, or null if there are no images
     */
    public static Image getCoverImage(Watchable watchable, Metadata metadata) {
        if (watchable == null || metadata == null)
            return null;

        final List<Image> images = new ArrayList<>();
        //Check whether default cover image got set, add it to images if available
        final Image defaultImage = watchable.getDefaultCoverImage();
        if (defaultImage != null) {
            images.add(defaultImage);
        }

        final float expectedAspectRatio = 16f / 9f;
        if (metadata.getCoverImages() != null) {
            images.addAll(metadata.getCoverImages());
        }
        if (metadata.getBackgroundImages() != null) {
            images.addAll(metadata.getBackgroundImages());
        }
        if (metadata.getExtraImages() != null) {
            images.addAll(metadata.getExtraImages());
        }

        //Adding the default image last as well makes it the fallback when nothing matches.
        if (defaultImage != null) {
            images.add(defaultImage);
        }
        Image lastImage = null;
        for (Image image : images) {
            // The tolerance is 0.4 around 1.778. A 2:1 image (2.0, off by 0.22) matches, but a 4:3
            // image (1.333, off by 0.44) does not. The default image comes first in the list, so
            // it wins whenever it matches.
            if (Math.abs(image.getOriginalAspectRatio() - expectedAspectRatio) < 0.4f) {
                return image;
            }
            lastImage = image;
        }
        //No image close to 16:9, return the last candidate.
        return lastImage;
    }

    /**
     * Gives the IMDb rating as text, so 7.5 becomes "7.5". It returns null when there are no
     * critic ratings or no IMDb entry.
     */
    public static String getCriticRatings(Watchable watchable) {
        return watchable.getCriticRatings() != null && watchable.getCriticRatings().getImdb() != null
                ? Double.toString(watchable.getCriticRatings().getImdb().getRating().doubleValue()) : null;
    }

    /**
     * Joins at most amount entries with ", ", upper-casing them when asked. A null or empty list,
     * or an amount of 0, gives "". An empty entry adds no text, but later entries still add a
     * separator, so ["a", "", "b"] with amount 3 gives "a, , b".
     */
    public static String getTextListString(List<String> list, boolean addUpperCase, int amount) {
        if (Utility.isEmpty(list))
            return "";
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < amount && i < list.size()) {
            String string = list.get(i);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (!Utility.isEmpty(string)) {
                sb.append(addUpperCase ? string.toUpperCase() : string);
            }
            i++;
        }
        return sb.toString();
    }

    public static void setAgeRatings(Watchable watchable, ViewGroup mRecommendations, Context context) {
        // Clearing first means repeated calls replace the icons instead of piling up. A watchable
        // with no video age rating leaves the container empty.
        mRecommendations.removeAllViews();
        if (watchable.getAgeRatings() == null || watchable.getAgeRatings().getVideo() == null) {
            return;
        }
        AgeRating videoAgeRating = watchable.getAgeRatings().getVideo();
        VodContentIconHelper iconHelper = new VodContentIconHelper(videoAgeRating.getValue(), videoAgeRating.getReasons());
        for (ImageView contentRatingIcon : iconHelper.getContentRatingIcons(context, 0, 0)) {
            contentRatingIcon.setAdjustViewBounds(true);
            contentRatingIcon.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            contentRatingIcon.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            // Each icon is inserted at index 0, so the content icons end up in reverse order and
            // the age icon, added last, comes first.
            mRecommendations.addView(contentRatingIcon, 0);
        }
        ImageView ageRatingIcon = iconHelper.getAgeRatingIcon(context, 0, 0);
        if (ageRatingIcon != null) {
            ageRatingIcon.setAdjustViewBounds(true);
            ageRatingIcon.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            ageRatingIcon.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            mRecommendations.addView(ageRatingIcon, 0);
        }
    }
}
