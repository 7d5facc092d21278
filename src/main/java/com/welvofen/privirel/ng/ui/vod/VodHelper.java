package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.content.Intent;

import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.model.SeriesDetailsParameters;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.Date;

import privirel.model.Utility;
import privirel.ng.data.Content;
import privirel.ng.data.SeriesContent;
import privirel.ng.data.VodContent;
import privirel.ng.katsomo.data.Item;

/**
 * Helpers for the old VOD content (privirel.ng.data.Content) screens.
 */
public abstract class VodHelper {
    private static final String TAG = "VodHelper";

    /**
     * Opens the series details screen for series content. Other playable content of a partner
     * library opens in the partner's service when the user has access to the library or the
     * content is free; anything else has no details screen of its own and is ignored.
     */
    public static void openContentDetails(Content content, long svodCategoryId, Context context) {
        // An Item only wraps the real content, so it is unwrapped first and the instanceof checks
        // below see the wrapped VodContent or SeriesContent.
        if (content instanceof Item) {
            content = ((Item) content).getContent();
        }
        MetaFactory.MetaProgramLibrary library = MetaFactory.categoryIdToProgramLibraryMetaData(svodCategoryId);
        // This branch needs all of: VodContent, a category that maps to a partner library, and
        // playable now. Premium content also needs access to that library. Failing any of these,
        // VodContent gets no screen and falls to the log branch.
        if (content instanceof VodContent && library != null && library.partnerLibrary && isPlayable((VodContent) content)
                && (!((VodContent) content).isPremiumContent()
                    || PrivirelApplication.getInstance().getProgramLibraryAccessManager().checkAccess(svodCategoryId))) {
            PlayerHelper.openVodContentPlayer((VodContent) content, svodCategoryId, context);
        } else if (content instanceof SeriesContent) {
            // -1 stands for no product when the category has no library metadata.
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
        // validFrom is inclusive and validTo exclusive: at exactly validTo the content is no
        // longer playable. A null bound leaves that side open.
        return (validFrom == null || !now.before(validFrom)) && (validTo == null || now.before(validTo));
    }
}
