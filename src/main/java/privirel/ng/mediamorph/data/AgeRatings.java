package privirel.ng.mediamorph.data;

import java.io.Serializable;

// Content ratings of a title
public class AgeRatings implements Serializable {
    private AgeRating trailer; // Trailer content rating
    private AgeRating video; // Video content rating

    /**
     * Null when the title has no trailer rating.
     */
    public AgeRating getTrailer() {
        return trailer;
    }

    /**
     * Null when the video itself carries no rating.
     */
    public AgeRating getVideo() {
        return video;
    }
}
