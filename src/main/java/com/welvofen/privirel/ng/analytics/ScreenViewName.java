/*
 * Joins the program library's dimensionContentSource and the category name with an underscore, or
 * returns an empty string when no library matches or the lookup throws.
 */
package com.welvofen.privirel.ng.analytics;

import com.welvofen.privirel.ng.model.MetaFactory;

public class ScreenViewName {

    public static String getCategoryScreenName(final long svodCategoryId, final String categoryName) {
        String screenName = "";
        try {
            MetaFactory.MetaProgramLibrary library = MetaFactory.categoryIdToProgramLibraryMetaData(svodCategoryId);
            if (library != null) {
                screenName = library.dimensionContentSource + "_" + categoryName;
            }
        } catch (Exception e) {
            // NO OP
        }
        return screenName;
    }

}
