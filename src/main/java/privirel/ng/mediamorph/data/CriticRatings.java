/*
 * Serializable holder of critic ratings with a single IMDb rating entry.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class CriticRatings implements Serializable {
    private CriticRating imdb;

    public CriticRating getImdb() {
        return imdb;
    }
}
