/*
 * A RestProgram variant read from JSON, with the channel name under serviceName, times and
 * duration in seconds, and images grouped by aspect under poster.widescreen. Getters convert times
 * to milliseconds, pick a poster URL from a caller's list of preferred aspects with a fallback to
 * any non-empty one, and fill size placeholders in a thumbnail URL template. Parceling writes a
 * subset of fields, mostly inherited ones plus the times, duration and images, and both sides must
 * keep the same order.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import privirel.model.Utility;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.metadata.Person;
import privirel.ng.data.rapi.Recording;

public class PopularProgram extends RestProgram {
    @SerializedName("serviceName")
    private String channelName;
    private long startTime;
    private long endTime;
    private int duration;
    private boolean isEncrypted;
    private boolean isWatched;
    private List<Person> directors;
    private String showType;
    private String showTypeShort;
    private long programId;
    private String thumbnailUrl;
    private ImagesObject images;

    public PopularProgram() {
    }

    protected PopularProgram(Parcel in) {
        id = in.readLong();
        name = in.readString();
        // Enum ordinals with -1 for null; reader and writer must agree on ProgramStatus and Type
        // constant order.
        int statusIdx = in.readInt();
        status = statusIdx == -1 ? null : ProgramStatus.values()[statusIdx];
        startTime = in.readLong();
        endTime = in.readLong();
        duration = in.readInt();
        description = in.readString();
        channelId = in.readInt();
        recording = in.readParcelable(Recording.class.getClassLoader());
        int typeIdx = in.readInt();
        type = typeIdx == -1 ? null : Type.values()[typeIdx];
        genres = in.createTypedArrayList(Genre.CREATOR);
        // ImagesObject and Poster implement Serializable so the image map can travel through the
        // Parcel.
        images = (ImagesObject)in.readSerializable();
        series = in.readParcelable(Series.class.getClassLoader());
        // readValue gives back null where writeValue wrote null, so missing ratings stay missing.
        starRating = (Float)in.readValue(null);
        imdbRating = (Float)in.readValue(null);
        contentRating = in.createStringArrayList();
        ageLimit = in.readString();
    }

    private String chooseAnyImage() {
        // Fallback: the first non-empty URL in the widescreen map's iteration order, or null.
        if (images == null || images.poster == null || images.poster.widescreenUrls == null)
            return null;

        for (String aspect : images.poster.widescreenUrls.values()) {
            if (!Utility.isEmpty(aspect))
                return aspect;
        }
        return null;
    }

    @Override
    public String chooseImage(List<String> aspects) {
        if (images == null || images.poster == null || images.poster.widescreenUrls == null)
            return null;

        String best = null;
        // Aspects are tried in the caller's order and the first key present wins, e.g. [16x9, 4x3]
        // with only 4x3 in the map gives the 4x3 URL; a present key with a null value falls
        // through to chooseAnyImage.
        for (String a : aspects) {
            if (images.poster.widescreenUrls.containsKey(a)) {
                best = images.poster.widescreenUrls.get(a);
                break;
            }
        }

        return best != null ? best : chooseAnyImage();
    }

    @Override
    public EpgMetadataImage chooseMetadataImage(List<String> aspects, String preferredAspect, String preferredSize) {
        // The result is labelled with preferredAspect even when the URL came from another aspect
        // or from the fallback.
        String preferredImg = chooseImage(aspects);
        return (preferredImg != null) ?
                new EpgMetadataImage(preferredAspect, null, preferredImg, false)
                :
                null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PopularProgram> CREATOR = new Creator<PopularProgram>() {
        @Override
        public PopularProgram createFromParcel(Parcel in) {
            return new PopularProgram(in);
        }

        @Override
        public PopularProgram[] newArray(int size) {
            return new PopularProgram[size];
        }
    };

    public String getChannelName() {
        return channelName;
    }

    public List<Person> getDirectors() {
        return directors;
    }

    @Override
    public long getDuration() {
        // Seconds to milliseconds, e.g. 5400 becomes 5,400,000.
        return duration * 1000;
    }

    @Override
    public long getEndTimeMillis() { return endTime * 1000l; }

    public String getShowType() {
        return showType;
    }

    public String getShowTypeShort() {
        return showTypeShort;
    }

    @Override
    public long getStartTimeMillis() { return startTime * 1000l; }

    @Override
    public String getThumbnailUrl(int w, int h) {
        // Fills a template such as img.jpg{?w,h}: the braces and contents become the same
        // separator followed by both w and h, e.g. 320 and 180 give img.jpg?w=320&h=180. Only the
        // first placeholder is replaced, and a URL without one returns null.
        if (thumbnailUrl == null)
            return null;

        Matcher scaler = IMAGE_SCALER_PATTERN.matcher(thumbnailUrl);
        if (scaler.find()) {
            String replace = scaler.group();
            // Index 1 is the ? or & right after the opening brace, as the pattern requires.
            char separator = replace.charAt(1);
            StringBuilder sb = new StringBuilder(Character.toString(separator));
            sb.append("w=").append(w);
            sb.append("&h=").append(h);

            // The replacement holds only a separator, letters, = and digits, so replaceFirst
            // treats it literally.
            String scaled = scaler.replaceFirst(sb.toString());

            return scaled;
        }
        return null;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public boolean isWatched() {
        return isWatched;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setType(Type type) { this.type = type; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(status == null ? -1 : status.ordinal());
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(duration);
        dest.writeString(description);
        dest.writeInt(channelId);
        dest.writeParcelable(recording, 0);
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeTypedList(genres);
        dest.writeSerializable(images);
        dest.writeParcelable(series, 0);
        dest.writeValue(starRating);
        dest.writeValue(imdbRating);
        dest.writeStringList(contentRating);
        dest.writeString(ageLimit);
    }

    /**
     * Shape of the JSON images object; only poster is mapped.
     */
    private static class ImagesObject implements Serializable {
        private Poster poster;

        public Poster getPoster() { return poster; }
    }

    private static class Poster implements Serializable {
        @SerializedName("widescreen")
        private Map<String, String> widescreenUrls;

        public Map<String, String> getWidescreenUrls() { return widescreenUrls; }
    }

    /**
     * Matches {?w,h}, {&w}, {?h} and the other ? or & forms with w,h, w or h.
     */
    private static final Pattern IMAGE_SCALER_PATTERN = Pattern.compile("\\{[&\\?](w,h|w|h)\\}");
    private static final String KEY_COVERS = "key_covers";
    private static final String KEY_METADATA_IMAGES = "key_metadata_images";
}
