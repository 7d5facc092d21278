/*
 * Models one EPG program entry, built by Gson from the JSON fields named by the @SerializedName
 * tags, by readProgram from a JsonObject, or from a Parcel through CREATOR. Start and end are kept
 * as UTC epoch millis, which the millisecond getters return and the base class turns into Dates on
 * demand. setStartTime and setEndTime update both forms. Image choice works on two type-keyed
 * maps: covers (one per type) and metadata image lists. Each is walked in a priority order the
 * caller gives, and falls back to any non-placeholder entry. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, with both image maps carried inside
 * one Bundle.
 */
package privirel.ng.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.rapi.Recording;

public class Program extends RestProgram {
    /**
     * Epoch milliseconds backing getStartTimeMillis. readProgram fills this and the base class
     * startTimeDate separately, from the same "startTimeUTC" key.
     */
    private long startTimeUTC;
    private long endTimeUTC;
    private int lengthMinutes;
    private boolean isPopular;
    private boolean recordable;
    private Channel channel;
    private ArrayList<Thumbnail> thumbnails;
    private String thumbnailUrl;
    /**
     * Starts at 0. It changes only through setMatchCount or a Parcel, and neither readProgram nor
     * toJsonString touches it.
     */
    private int recordingMatchCount = 0;

    /**
     * Covers keyed by image type, mapped from the JSON key "image". chooseImage reads it;
     * readProgram never fills it.
     */
    @SerializedName("image")
    private HashMap<String, Cover> images;

    /**
     * Metadata images grouped in lists by image type, mapped from the JSON key "images". The
     * static chooseMetadataImage scans it.
     */
    @SerializedName("images")
    private HashMap<String, List<EpgMetadataImage>> metadataImages;

    public Program() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on only one side shifts every later read onto the wrong data.
     */
    protected Program(Parcel in) {
        id = in.readLong();
        metadataProgramId = in.readLong();
        name = in.readString();
        int tmpStatus = in.readInt();
        // -1 is the marker writeToParcel uses for a null status. Any other value is an ordinal, so
        // the ProgramStatus constant order must match on both sides.
        status = tmpStatus == -1 ? null : ProgramStatus.values()[tmpStatus];
        startTimeUTC = in.readLong();
        endTimeUTC = in.readLong();
        lengthMinutes = in.readInt();
        isPopular = in.readByte() != 0;
        description = in.readString();
        channelId = in.readInt();
        recordingMatchCount = in.readInt();
        thumbnailUrl = in.readString();
        recording = in.readParcelable(Recording.class.getClassLoader());
        thumbnails = in.createTypedArrayList(Thumbnail.CREATOR);
        int tmpType = in.readInt();
        type = tmpType == -1 ? null : Type.values()[tmpType];
        genres = in.createTypedArrayList(Genre.CREATOR);

        // The Bundle is read with this class's loader so the Serializable maps and their Cover and
        // EpgMetadataImage contents can be resolved. The casts are not checked against the element
        // types.
        Bundle imageBundle = in.readBundle(this.getClass().getClassLoader());
        images = (HashMap) imageBundle.getSerializable(KEY_COVERS);
        metadataImages = (HashMap<String, List<EpgMetadataImage>>) imageBundle.getSerializable(KEY_METADATA_IMAGES);

        series = in.readParcelable(Series.class.getClassLoader());
        channel = in.readParcelable(Channel.class.getClassLoader());
        // readValue pairs with writeValue, so a null rating comes back as null rather than 0.
        starRating = (Float) in.readValue(null);
        imdbRating = (Float) in.readValue(null);
        contentRating = in.createStringArrayList();
        ageLimit = in.readString();
    }

    /**
     * Returns the URL of the first non-placeholder cover in map iteration order, which a HashMap
     * does not define. Returns null when the map is empty or every cover is a placeholder. The
     * caller must pass a non-null map.
     */
    private String chooseAnyImage(Map<String, Cover> covers) {
        for (Cover image : covers.values()) {
            if (!image.isPlaceholder()) {
                return image.getUrl();
            }
        }

        return null;
    }

    /**
     * Walks every type's list in key iteration order, skipping null or empty lists, and returns
     * the first non-placeholder image itself, not a URL. Returns null when none exists.
     */
    private static EpgMetadataImage chooseAnyMetadataImage(Map<String, List<EpgMetadataImage>> metadataImages) {
        for (String imageType : metadataImages.keySet()) {
            List<EpgMetadataImage> images = metadataImages.get(imageType);
            if (images != null && images.size() > 0) {
                for (EpgMetadataImage metadataImage : images) {
                    if (!metadataImage.placeholder) {
                        return metadataImage;
                    }
                }
            }
        }

        return null;
    }

    /**
     * For each priority type present in the map, returns the first non-placeholder image whose
     * type and aspect ratio match. Example: priority ["a","b"] with ratio "16:9", where "a" holds
     * only 2:3 images and "b" holds a 16:9 one, returns the one from "b". If nothing matches, it
     * falls back to any non-placeholder image, so the result can have a different type or ratio
     * than asked. A null map gives null.
     */
    public static EpgMetadataImage chooseMetadataImage(HashMap<String, List<EpgMetadataImage>> metadataImages, List<String> imageTypePriority, String imageType, String aspectRatio) {
        if(metadataImages == null)return null;

        for(String imageTypeName : imageTypePriority){
            if(metadataImages.containsKey(imageTypeName)){
                //We found wanted type from images. Try to find one with wanted type and ratio

                List<EpgMetadataImage> images = metadataImages.get(imageTypeName);
                if (images != null && images.size() > 0) {
                    for (EpgMetadataImage metadataImage : images) {

                        // A null imageType or aspectRatio disables that filter, so passing both as
                        // null accepts the first non-placeholder image in a priority type.
                        boolean desiredTypeMatched = imageType != null ? imageType.equals(metadataImage.type) : true;
                        boolean desiredRatioMatched = aspectRatio != null ? aspectRatio.equals(metadataImage.aspectRatio) : true;

                        if (desiredTypeMatched && desiredRatioMatched && !metadataImage.placeholder) {
                            return metadataImage;
                        }
                    }
                }


            }
        }

        // This fallback ignores the priority list and both filters.
        return chooseAnyMetadataImage(metadataImages);
    }

    /**
     * Returns null for null input. Missing numeric and boolean keys become 0 or false. Only the
     * channel id is taken, and the Channel field stays null, so getChannelId returns this id. The
     * cover map stays null, so chooseImage on a program built here returns null.
     */
    public static Program readProgram(JsonObject json) {
        if (json != null) {
            final Program program = new Program();
            program.id = GsonUtil.readInt(json, "id", 0);
            program.metadataProgramId = GsonUtil.readInt(json, "metadataProgramId", 0);
            program.name = GsonUtil.readString(json, "name");
            program.status = (ProgramStatus) GsonUtil.readEnum(json, ProgramStatus.class, "status", null);
            // Start and end are read twice from the same keys: here as Dates for the base class,
            // and below as raw longs for the millisecond getters.
            program.startTimeDate = GsonUtil.readMillisSinceDate(json, "startTimeUTC");
            program.endTimeDate = GsonUtil.readMillisSinceDate(json, "endTimeUTC");
            program.lengthMinutes = GsonUtil.readInt(json, "lengthMinutes", 0);
            program.isPopular = GsonUtil.readBoolean(json, "isPopular", false);
            program.description = GsonUtil.readString(json, "shortDescription");
            program.startTimeUTC = GsonUtil.readLong(json, "startTimeUTC", 0L);
            program.endTimeUTC = GsonUtil.readLong(json, "endTimeUTC", 0L);
            program.type = (Type) GsonUtil.readEnum(json, Type.class, "type", null);
            // The star rating arrives as a string. If it doesn't parse, the error is logged and
            // the rating stays null instead of failing the whole program.
            String starRating = GsonUtil.readString(json, "starRating");

            if (starRating != null) {
                try {
                    program.starRating = Float.parseFloat(starRating);
                } catch (NumberFormatException e) {
                    Utility.Log.e("Program", "readProgram: ", e);
                }
            }

            // Gson's getAsJsonObject returns null when the key is absent, which the check below
            // handles.
            final JsonObject channel = json.getAsJsonObject("channel");

            if (channel != null) {
                program.channelId = GsonUtil.readInt(channel, "id", 0);
            }

            program.thumbnailUrl = GsonUtil.readString(json, "thumbnailUrl");

            // Without a "thumbnails" array the list stays null, and getThumbnailUrl then returns
            // null for any size.
            final JsonArray jsonThumbnails = json.getAsJsonArray("thumbnails");

            if (jsonThumbnails != null) {
                program.thumbnails = new ArrayList<>(jsonThumbnails.size());

                for (int i = 0; i < jsonThumbnails.size(); i++) {
                    Thumbnail thumbnail = new Thumbnail();
                    // Every array element must be a JSON object; getAsJsonObject throws otherwise.
                    JsonObject jsonThumbnail = jsonThumbnails.get(i).getAsJsonObject();
                    thumbnail.setWidth(GsonUtil.getInt(jsonThumbnail, "width", 0));
                    thumbnail.setHeight(GsonUtil.getInt(jsonThumbnail, "height", 0));
                    thumbnail.setUrl(GsonUtil.readString(jsonThumbnail, "url"));
                    program.thumbnails.add(thumbnail);
                }
            }

            final JsonArray genres = json.getAsJsonArray("genres");

            if (genres != null) {
                program.genres = new ArrayList<>(genres.size());

                for (int i = 0; i < genres.size(); i++) {
                    JsonObject genre = genres.get(i).getAsJsonObject();
                    long id = GsonUtil.readLong(genre, "id", 0L);
                    String title = GsonUtil.readString(genre, "name");
                    Genre newGenre = new Genre(id, title);
                    program.genres.add(newGenre);
                }
            }

            // Gson.fromJson returns null for a null element, so a missing "series" leaves series
            // null.
            final Gson gson = new Gson();
            program.series = gson.fromJson(json.get("series"), Series.class);

            program.contentRating = (ArrayList<String>) gson.fromJson(json.get("contentRating"), ArrayList.class);
            program.ageLimit = GsonUtil.readString(json, "ageLimit");

            // Builds the type-keyed metadata image map from the "images" element, passing a null
            // deserialization context.
            program.metadataImages = new GsonUtil.EpgMetadataImagesDeserializer().deserialize(json.get("images"), Map.class, null);


            return program;
        }

        return null;
    }

    /**
     * Writes the keys readProgram reads for id, names, times, channel, type and genres.
     * Thumbnails, images, series, ratings and match count are left out, so a round trip through
     * readProgram loses them. Status and type are written as enum names and are omitted when null.
     */
    public String toJsonString() {
        JsonObject obj = new JsonObject();

        obj.addProperty("id", id);
        obj.addProperty("metadataProgramId", metadataProgramId);

        obj.addProperty("name", name);

        if (status != null) {
            obj.addProperty("status", status.name());
        }

        obj.addProperty("lengthMinutes", lengthMinutes);
        obj.addProperty("isPopular", isPopular);

        obj.addProperty("shortDescription", description);
        obj.addProperty("startTimeUTC", startTimeUTC);
        obj.addProperty("endTimeUTC", endTimeUTC);

        JsonObject channel = new JsonObject();
        // Uses getChannelId, so the id of an attached Channel wins over the plain channelId field.
        channel.addProperty("id", getChannelId());
        obj.add("channel", channel);

        if (type != null) {
            obj.addProperty("type", type.name());
        }

        if (genres != null) {
            JsonArray genreList = new JsonArray();

            for (Genre genre : genres) {
                JsonObject jGenre = new JsonObject();
                jGenre.addProperty("id", genre.getId());
                jGenre.addProperty("name", genre.getName());
                genreList.add(jGenre);
            }

            obj.add("genres", genreList);
        }

        return obj.toString();
    }

    @Override
    public String chooseImage(List<String> imageTypePriority) {
        if (images == null) {
            return null;
        }

        Cover usedImage = null;

        for (String imageType : imageTypePriority) {
            if (images.containsKey(imageType)) {
                if (!images.get(imageType).isPlaceholder()) {
                    usedImage = images.get(imageType);
                    break;
                }
            }
        }

        return usedImage != null ? usedImage.getUrl() : chooseAnyImage(images); //Return original image
    }

    @Override
    public EpgMetadataImage chooseMetadataImage(List<String> imageTypePriority, String imageType, String aspectRatio) {
        return Program.chooseMetadataImage(this.metadataImages, imageTypePriority, imageType, aspectRatio);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the Parcel layout the Parcel constructor reads back. A null
        // status or type is written as -1.
        dest.writeLong(id);
        dest.writeLong(metadataProgramId);
        dest.writeString(name);
        dest.writeInt(status == null ? -1 : status.ordinal());
        dest.writeLong(startTimeUTC);
        dest.writeLong(endTimeUTC);
        dest.writeInt(lengthMinutes);
        dest.writeByte(isPopular ? (byte) 1 : (byte) 0);
        dest.writeString(description);
        dest.writeInt(channelId);
        dest.writeInt(recordingMatchCount);
        dest.writeString(thumbnailUrl);
        dest.writeParcelable(recording, 0);
        dest.writeTypedList(thumbnails);
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeTypedList(genres);

        // Both maps travel as Serializable values in one Bundle. Java serialization needs every
        // key and value inside them to be Serializable.
        Bundle imageBundle = new Bundle();
        imageBundle.putSerializable(KEY_COVERS, images);
        imageBundle.putSerializable(KEY_METADATA_IMAGES, metadataImages);

        dest.writeBundle(imageBundle);

        dest.writeParcelable(series, 0);
        dest.writeParcelable(channel, 0);
        // writeValue keeps a null Float distinguishable from a number.
        dest.writeValue(starRating);
        dest.writeValue(imdbRating);
        dest.writeStringList(contentRating);
        dest.writeString(ageLimit);
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public int getChannelId() {
        // Prefers the attached Channel object, which only Gson or a Parcel sets, over the plain
        // channelId field.
        return channel != null ? channel.getChannelId() : super.getChannelId();
    }

    @Override
    public long getDuration() {
        // Duration in milliseconds from the raw UTC fields. Example: start 1,000,000 and end
        // 4,600,000 give 3,600,000, one hour. It is 0 when both are unset.
        return getEndTimeMillis() - getStartTimeMillis();
    }

    @Override
    public long getEndTimeMillis() {
        return endTimeUTC;
    }

    @Override
    public List<Genre> getGenres() {
        return genres != null ? genres : Collections.<Genre>emptyList();
    }

    public Map<String, Cover> getImages() {
        return images;
    }

    public int getMatchCount() {
        return recordingMatchCount;
    }

    public HashMap<String, List<EpgMetadataImage>> getMetadataImages() {
        return metadataImages;
    }

    @Override
    public long getStartTimeMillis() {
        return startTimeUTC;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public String getThumbnailUrl(int width, int height) {
        if (!Utility.isEmpty(thumbnails)) {
            for (Thumbnail thumbnail : thumbnails) {
                if (thumbnail.getWidth() == width && thumbnail.getHeight() == height) {
                    return thumbnail.getUrl();
                }
            }
        }

        return null;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    @Override
    public void setEndTime(Date endTime) {
        // Keeps the base class Date and the raw millis in step. endTime must be non-null, since
        // getTime is called on it.
        super.setEndTime(endTime);
        this.endTimeUTC = endTime.getTime();
    }

    public void setMatchCount(int matchCount) {
        this.recordingMatchCount = matchCount;
    }

    public void setMetadataImages(HashMap<String, List<EpgMetadataImage>> metadataImages) {
        this.metadataImages = metadataImages;
    }

    @Override
    public void setStartTime(Date startTime) {
        // Same as setEndTime for the start: both the Date and the millis are updated, and
        // startTime must be non-null.
        super.setStartTime(startTime);
        this.startTimeUTC = startTime.getTime();
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        this.thumbnails = thumbnails;
    }

    @Override
    public String toString() {
        // Prints the base class Date fields, not the raw millis, so the output can differ for a
        // program whose Dates were cached before its millis changed.
        return "Program[" + "id=" + id + ",metadataProgramId=" + metadataProgramId + ", name=" + name + ",status=" + status + ",startTimeDate=" + startTimeDate + ",endTimeDate=" + endTimeDate + ",lengthMinutes=" + lengthMinutes + ",isPopular=" + isPopular + ",shortDescription=" + description + ",channelId=" + channelId + ",recording=" + recording + "]";
    }

    /**
     * Rebuilds a Program through the Parcel constructor, mirroring writeToParcel.
     */
    public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel in) {
            return new Program(in);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor. Both sides must use the same
     * key for each map.
     */
    private static final String KEY_COVERS = "key_covers";
    private static final String KEY_METADATA_IMAGES = "key_metadata_images";
}
