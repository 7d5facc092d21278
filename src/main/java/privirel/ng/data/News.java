package privirel.ng.data;

import java.util.Date;

/**
 * One news item of the old news feed (GET /news). Fields are only filled in by deserialization;
 * nothing reads them yet, so the class has no accessors.
 */
public class News {
    /**
     * There are no setters or constructors; only deserialization fills these fields.
     */
    private String id;
    private String title;
    private String description;
    private String imageUrl;
    private Date date;
}
