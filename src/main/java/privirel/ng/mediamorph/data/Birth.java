/*
 * Serializable, read-only record of a birth date and a birth place, both kept as strings.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class Birth implements Serializable {
    private String date;
    private String place;

    public String getDate() {
        return date;
    }

    public String getPlace() {
        return place;
    }
}
