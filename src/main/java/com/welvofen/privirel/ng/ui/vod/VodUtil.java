package com.welvofen.privirel.ng.ui.vod;

import android.view.View;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.welvofen.privirel.ng.model.MetaFactory;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class VodUtil {

    /**
     * Width and height pairs for the cover sizes the UI works with.
     */
    public static final List<Pair<Integer, Integer>> COVER_SIZES = Arrays.asList(Pair.create
            (50, 45), Pair.create(78, 110), Pair.create(120, 170), Pair.create(125, 180), Pair
            .create(127, 184), Pair.create(150, 214), Pair.create(160, 230), Pair.create(200,
            288));

    public static String convertDoubleToPrice(double number) {
        // Fixed locale, so prices always use comma decimals and a trailing euro sign, e.g. 4.99
        // becomes "4,99 €", whatever the device language.
        Locale locale = Locale.GERMANY;
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        return format.format(number);
    }

    /**
     * Katsomo image URLs point at images of fixed sizes, so the URL is used as it is whatever the
     * width.
     */
    public static String getContentCover(String coverUrl, Integer width) {
        return coverUrl;
    }

    /**
     * Partner libraries show their content with landscape covers, the others with portrait ones.
     */
    public static CoverOrientation getCoverOrientation(MetaFactory.MetaProgramLibrary library) {
        return library.partnerLibrary ? CoverOrientation.Landscape : CoverOrientation.Portrait;
    }

    /**
     * @param orientation  Preferred cover orientation, see {@link CoverOrientation}
     * @param widthDisplay Width of the displayed cover
     * @return Height matching the given width for the orientation's aspect ratio
     */
    public static int getHeightFromWidth(CoverOrientation orientation, int widthDisplay) {
        // The ratio is width over height, so the height is width divided by it.
        float ratio;
        if (orientation == CoverOrientation.Landscape) {
            ratio = 16f / 9f;
        } else {
            ratio = 16f / 23f;
        }

        // Truncates toward zero: Landscape 160 gives 90, Portrait 160 gives 230 (160 / (16/23)).
        return (int) ((float) widthDisplay / ratio);
    }

    /**
     * Shows the library's own logo, or hides the view when there is no library or it has no logo.
     */
    public static void setProgramLibraryLogo(ImageView logo, MetaFactory.MetaProgramLibrary library) {
        if (library != null && library.vodDetailsLogoResId != 0) {
            logo.setImageResource(library.vodDetailsLogoResId);
            logo.setVisibility(View.VISIBLE);
        } else {
            logo.setVisibility(View.GONE);
        }
    }
}
