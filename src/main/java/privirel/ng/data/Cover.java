/*
 * Serializable cover image reference; the JSON key isPlaceholder fills the placeholder flag, which
 * is returned alongside the URL.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Cover implements Serializable {

    private String url;

    @SerializedName("isPlaceholder")
    private boolean placeholder;

    public String getUrl() {
        return url;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }
}
