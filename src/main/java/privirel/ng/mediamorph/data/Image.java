/*
 * Serializable HAL image with its original pixel size and a URL template that may contain a size
 * placeholder. Gson accepts either of two JSON names for the width, the height and the template.
 * getScalerImage takes the template from templatedScalerImageHref, or from scalerImage when that
 * is null. It then replaces the first placeholder with concrete size parameters. The by-width and
 * by-height helpers pass 0 for the other side.
 */
package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class Image implements Serializable {
    /**
     * Matches a brace placeholder that starts with & or ? followed by w,h, w or h, such as {?w,h}
     * or {&w}.
     */
    private static final Pattern IMAGE_SCALER_PATTERN = Pattern.compile("\\{[&\\?](w,h|w|h)\\}");

    /**
     * Gson fills this from either origHeightPx or height. It stays 0 when both are absent, and
     * that 0 triggers the aspect ratio fallback.
     */
    @SerializedName(value="origHeightPx", alternate={"height"})
    private int origHeightPx;
    @SerializedName(value="origWidthPx", alternate={"width"})
    private int origWidthPx;
    private Link scalerImage;
    /**
     * Also accepted under the JSON name url. When present, it takes precedence over scalerImage.
     */
    @SerializedName(value="templatedScalerImageHref", alternate={"url"})
    private String templatedScalerImageHref;
    private String type;

    public String getImageHrefWithTemplates() {
        // The direct template string wins. scalerImage is read only when that string is null, and
        // it must then be non-null.
        return templatedScalerImageHref == null ? scalerImage.getHrefWithTemplates() : templatedScalerImageHref;
    }

    public int getOrigHeightPx() {
        return origHeightPx;
    }

    public int getOrigWidthPx() {
        return origWidthPx;
    }

    /*
     * Default value:      16:9
     * Allowed data types: float
     * Expected range:     0..n
     *
     * Notes:
     * - Backend provides orig height and width in pixels.
     * - If the data is faulty, returns 16:9 i.e. 1.777... .
     *
     */
    public float getOriginalAspectRatio() {
        // For example, 1000 by 500 gives 2.0. A zero or negative side on either axis takes the
        // fixed constant instead.
        if (origWidthPx > 0 && origHeightPx > 0)
            return (float)origWidthPx / (float)origHeightPx;
        else
            return 1.7777778f;
    }

    public String getScalerImage(int newWidth, int newHeight) {
        String templatedImageHref = templatedScalerImageHref;

        // Same preference order as getImageHrefWithTemplates, but a null scalerImage just leaves
        // the href null.
        if (templatedImageHref == null && scalerImage != null)
            templatedImageHref = scalerImage.getHrefWithTemplates();

        if (templatedImageHref != null) {
            Matcher imageScalerMatcher = IMAGE_SCALER_PATTERN.matcher(templatedImageHref);
            // Only the first placeholder is replaced. A template without one is returned unchanged
            // below.
            if (imageScalerMatcher.find()) {
                String scalingStr = imageScalerMatcher.group(); // {?w,h}, {?w} or {?h}

                StringBuilder scaler = new StringBuilder(Character.toString(scalingStr.charAt(1)));  // &|?

                // The kind of placeholder matched does not limit the output, and a height of 0 or
                // less means width only. For example, {?w,h} becomes ?w=300 for (300, 0), ?h=200
                // for (0, 200), and ?w=300&h=200 for (300, 200). A {?h} with (300, 0) still
                // becomes ?w=300.
                if (newHeight <= 0) scaler.append("w=").append(newWidth);
                else {
                    if (newWidth <= 0) scaler.append("h=").append(newHeight);
                    else scaler.append("w=").append(newWidth).append("&h=").append(newHeight);
                }
                // replaceFirst reads $ and backslash specially, but the built string holds only ?,
                // &, =, letters, digits and a minus sign, so it is inserted literally.
                return imageScalerMatcher.replaceFirst(scaler.toString());
            }
        }

        // This is null when no template exists; otherwise it is the template unchanged, because it
        // had no placeholder.
        return templatedImageHref;
    }

    public String getScalerImageByHeight(int newHeight) {
        return getScalerImage(0, newHeight);
    }

    public String getScalerImageByWidth(int newWidth) {
        return getScalerImage(newWidth, 0);
    }

    public String getType() {
        return type;
    }
}
