/*
 * Serializable, read-only pair of a rating value string and the list of reasons given for it.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class AgeRating implements Serializable {
    private List<String> reasons;
    private String value;

    public List<String> getReasons() {
        return reasons;
    }

    public String getValue() {
        return value;
    }
}
