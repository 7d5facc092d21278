package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.content.Intent;

import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.model.SeriesDetailsParameters;

import java.util.Date;

import privirel.model.Utility;
import privirel.ng.data.Content;
import privirel.ng.data.SeriesContent;
import privirel.ng.data.VodContent;

/**
 * Helpers for the old VOD content (privirel.ng.data.Content) screens.
 */
public abstract class VodHelper {
    private static final String TAG = "VodHelper";

    /**
     * Opens the series details screen for series content. Other content has no details screen of
     * its own and is ignored.
     */
    public static void openContentDetails(Content content, long svodCategoryId, Context context) {
        if (content instanceof SeriesContent) {
            MetaFactory.MetaProgramLibrary library = MetaFactory.categoryIdToProgramLibraryMetaData(svodCategoryId);
            long svodProductId = library != null ? library.svodProductId : -1L;

            Intent intent = new Intent(context, SeriesDetailsActivity.class);
            intent.putExtra("key_parameters", new SeriesDetailsParameters((SeriesContent) content, svodCategoryId, svodProductId, null, null));
            context.startActivity(intent);
        } else {
            Utility.Log.d(TAG, "openContentDetails: no details view for %s", content);
        }
    }

    /**
     * Playable content whose validity window, when set, includes the current time.
     */
    public static boolean isPlayable(VodContent vodContent) {
        if (vodContent == null || !vodContent.isPlayable()) {
            return false;
        }
        Date now = new Date();
        Date validFrom = vodContent.getValidFrom();
        Date validTo = vodContent.getValidTo();
        return (validFrom == null || !now.before(validFrom)) && (validTo == null || now.before(validTo));
    }
}
