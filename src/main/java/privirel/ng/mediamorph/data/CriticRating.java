/*
 * Critic rating value with a rating count; only the rating has a getter.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class CriticRating implements Serializable {
    private Double rating;
    private Integer ratingCount;

    public Double getRating() {
        return rating;
    }
}
