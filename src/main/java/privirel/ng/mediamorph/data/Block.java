/*
 * Base type for page blocks that holds an id, a type, an experiment id and a theme, which
 * subclasses extend with content of their own. The public constants are shared string values for
 * block types, a content origin and UI contexts.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

// Represents the block data received from the API
public class Block implements Serializable {
    public static final String BLOCK_FILM_INFO = "filmInformationBlock";
    public static final String BLOCK_SERIES_INFO = "seriesInformationBlock";
    public static final String CONTENT_ORIGIN_LATELYWATCHED = "LATELYWATCHED";
    public static final String UI_CONTEXT_EVV = "EVV";
    public static final String UI_CONTEXT_HBO = "HBO";
    public static final String UI_CONTEXT_SPORT = "SPORT";
    public static final String UI_CONTEXT_VUOKRAAMO = "STORE";
    private String experimentId;
    private String id;
    private ThemeDefinition theme;
    private String type;

    public String getExperimentId() {
        return experimentId;
    }

    public String getId() {
        return id;
    }

    public ThemeDefinition getTheme() {
        return theme;
    }

    public String getType() {
        return type;
    }

    /**
     * This is the only setter, so the type can be replaced after the block is built while the id,
     * theme and experiment id stay as they were given.
     */
    public void setType(String type) {
        this.type = type;
    }
}
