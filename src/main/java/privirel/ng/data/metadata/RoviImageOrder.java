/*
 * Ranks images by their numeric type id so callers can pick the best picture for a movie, a series
 * main page or a series episode. Each ImageType maps to its own table from type id to rank, where
 * a lower rank is preferred. getImageOrder reads one rank, getPreferredImage picks a single best
 * image, and getPreferredImages returns every listed image sorted by rank. The tables are built
 * once when the class loads and are only read afterwards, and ids missing from a table count as
 * UNKNOWN_ORDER.
 */
package privirel.ng.data.metadata;

import androidx.recyclerview.widget.SortedList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privirel.model.Utility;

public class RoviImageOrder {
    public enum ImageType {Movie , SeriesMain , SeriesEpisode }

    private static final long IdBoxArt = 20268L;
    private static final long IdDVDBoxArt = 20264L;
    private static final long IdGalleryKey = 20292L;
    private static final long IdGallerySupporting = 20282L;
    private static final long IdGroup = 20284L;
    private static final long IdHeadShotKey = 20265L;
    private static final long IdHeadShotSupporting = 20275L;
    private static final long IdKeyArt = 20266L;
    private static final long IdPosterArt = 20288L;
    private static final long IdPosterArt_16x9 = 6204700L;
    private static final long IdPosterArt_2x1 = 6204701L;
    private static final long IdPosterArt_4x3 = 6204702L;
    private static final long IdProductionKey = 20289L;
    private static final long IdProductionSupporting = 20285L;
    private static final long IdProgramKey = 20277L;
    private static final long IdProgramLogo = 20271L;
    private static final long IdProgramSupporting = 20278L;
    private static final long IdShowcard = 20286L;
    private static final long IdVHSBoxArt = 20291L;
    private static final long IdVerticalShowcard = 6265318L;
    private static final long IdVerticalShowcard_3x4 = 20290L;

    /**
     * Rank for ids missing from a table; it is above every table value (the highest is 13), so any
     * listed type beats an unlisted one.
     */
    private static final int UNKNOWN_ORDER = 100;

    private static final Map<Long, Integer> PREFERRED_MOVIES_ORDER = createMoviesOrder();
    private static final Map<Long, Integer> PREFERRED_SERIES_MAIN_ORDER = createSeriesMainOrder();
    private static final Map<Long, Integer> PREFERRED_SERIES_EPISODE_ORDER = createSeriesEpisodeOrder();

    // lower value = more preferred
    private static Map<Long, Integer> createMoviesOrder() {
        Map<Long, Integer> map = new HashMap<>();
        map.put(IdKeyArt, 1);                  // first preference
        map.put(IdPosterArt_16x9, 3);
        map.put(IdPosterArt_2x1, 4);
        map.put(IdShowcard, 10);
        map.put(IdProgramKey, 12);
        map.put(IdProductionKey, 13);          // last,  least desirable

        return map;
    }

    /**
     * Holds the same ranks as the movies table, so Movie and SeriesMain choose images alike.
     */
    private static Map<Long, Integer> createSeriesMainOrder() {
        Map<Long, Integer> map = new HashMap<>();
        map.put(IdKeyArt, 1);
        map.put(IdPosterArt_16x9, 3);
        map.put(IdPosterArt_2x1, 4);
        map.put(IdShowcard, 10);
        map.put(IdProgramKey, 12);
        map.put(IdProductionKey, 13);
        return map;
    }


    /**
     * Episodes prefer program and headshot art, and key art drops to rank 8, unlike the other two
     * tables where it ranks first.
     */
    private static Map<Long, Integer> createSeriesEpisodeOrder() {
        Map<Long, Integer> map = new HashMap<>();
        map.put(IdProgramKey, 1);
        map.put(IdHeadShotKey, 2);

        map.put(IdGroup, 3);
        map.put(IdProductionKey, 4);
        map.put(IdGalleryKey, 5);

        map.put(IdHeadShotSupporting, 6);
        map.put(IdProgramSupporting, 7);
        map.put(IdKeyArt, 8);


        map.put(IdProductionSupporting, 9);
        map.put(IdGallerySupporting, 10);

        return map;
    }

    /**
     * A null imageType throws NullPointerException from the switch before any case is checked.
     */
    private static Map<Long, Integer> getMap(ImageType imageType) {
        switch (imageType) {
            case Movie:
                return PREFERRED_MOVIES_ORDER;
            case SeriesMain:
                return PREFERRED_SERIES_MAIN_ORDER;
            case SeriesEpisode:
                return PREFERRED_SERIES_EPISODE_ORDER;
            default:
                throw new IllegalArgumentException("Unknown image type: " + imageType);
        }
    }

    /**
     * Returns the rank from the type's table, or 100 when the id has no entry; for example KeyArt
     * gives 1 for Movie but 8 for SeriesEpisode.
     */
    public static int getImageOrder(long id, ImageType imageType) {
        Integer order = getMap(imageType).get(id);
        return order == null ? UNKNOWN_ORDER : order;
    }

    /**
     * Returns null when Utility.isEmpty reports the list empty; otherwise it always returns one of
     * the given images.
     */
    public static RoviImage getPreferredImage(List<RoviImage> images, ImageType imageType) {
        if (Utility.isEmpty(images)) {
            return null;
        }

        Map<Long, Integer> map = getMap(imageType);

        // Starting from the last image means it is returned when no image has a listed type.
        RoviImage preferred = images.get(images.size() - 1);
        int preference = UNKNOWN_ORDER;

        for (RoviImage next : images) {
            Integer pref = map.get(next.getTypeId());
            if (pref != null) {
                // Strict less-than keeps the earliest of equally ranked images; for Movie with
                // types ProgramKey (12), KeyArt (1), KeyArt (1), the first KeyArt wins.
                if (pref < preference) {
                    preference = pref;
                    preferred = next;
                }

            }
        }
        return preferred;
    }

    /**
     * Returns the images whose type is listed, ordered by rank, or a one-item list holding the
     * last image when none is listed; null when Utility.isEmpty holds.
     */
    public static SortedList<RoviImage> getPreferredImages(List<RoviImage> images, ImageType imageType) {
        if (Utility.isEmpty(images)) {
            return null;
        }

        Map<Long, Integer> map = getMap(imageType);

        SortedList<RoviImage> sortedImage = new SortedList<>(RoviImage.class, new SortedList.Callback<RoviImage>() {
            @Override
            public int compare(RoviImage a, RoviImage b) {
                // Ranks lie between 1 and 13, so the difference cannot overflow; every image added
                // by the loop below has an entry in the map.
                return map.get(a.getTypeId()) - map.get(b.getTypeId());
            }
            @Override
            public void onMoved(int fromPosition, int toPosition) {}
            @Override
            public void onInserted(int position, int count) {}
            @Override
            public void onRemoved(int position, int count) {}
            @Override
            public void onChanged(int position, int count) {}
            @Override
            public boolean areContentsTheSame(RoviImage oldItem, RoviImage newItem) {
                // Identity checks mean two distinct image objects are never treated as the same
                // item, even with equal content.
                return oldItem == newItem;
            }
            @Override
            public boolean areItemsTheSame(RoviImage item1, RoviImage item2) {
                return item1 == item2;
            }
        });

        // Taken before filtering so the fallback below can still use it.
        RoviImage defaultImage = images.get(images.size() - 1);

        for (RoviImage next : images) {
            if (map.get(next.getTypeId()) != null) {
                sortedImage.add(next);
            }
        }

        // no known image type found, fall back to the last image
        if (sortedImage.size() == 0) {
            sortedImage.add(defaultImage);
        }

        return sortedImage;
    }
}
