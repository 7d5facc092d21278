package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ng.ui.vod.ContentProvider;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;

import privirel.ng.data.SeriesContent;
import privirel.ng.katsomo.KatsomoAPI;

/**
 * Content providers for the old VOD screens. Categories and seasons are both Katsomo categories,
 * whose assets are fetched page by page; the Katsomo library uses the Katsomo API and any other
 * library the C More API.
 */
public abstract class ContentProviderFactory {

    public static ContentProvider getVodCategoryContentProvider(final Long categoryId, final MetaFactory.MetaProgramLibrary library) {
        return getCategoryAssetsProvider(categoryId, library);
    }

    public static ContentProvider getSeasonContentProvider(final SeriesContent season, final MetaFactory.MetaProgramLibrary library) {
        // A null season gives no provider, and no request is made.
        if (season == null) {
            return null;
        }
        return getCategoryAssetsProvider(season.getId(), library);
    }

    /**
     * A failed request is reported as an empty list, which the callers take as the end of the
     * content.
     */
    private static ContentProvider getCategoryAssetsProvider(final long categoryId, final MetaFactory.MetaProgramLibrary library) {
        // In the provider below, the page is from / amount: from 40 with amount 20 asks for page
        // 2.
        final PrivirelApplication app = PrivirelApplication.getInstance();
        // A null library also uses the Katsomo API.
        final KatsomoAPI api = library == null || library.svodProductId == 9223372036854775806L
                ? app.getKatsomoAPI()
                : app.getCmoreAPI();

        // The API takes the number of the page of that many items, as the Katsomo content lists do.
        return (from, amount, contentListener) -> api.getAssetsForCategory(categoryId, from / amount, amount, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contentListener::contentReceived,
                        error -> contentListener.contentReceived(Collections.emptyList()));
    }
}
