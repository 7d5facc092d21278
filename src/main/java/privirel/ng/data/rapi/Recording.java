/*
 * Holds one recorded or scheduled program, filled in one of three ways: by Gson from server JSON
 * through the SerializedName keys, by copying an EPG Program, or by unparcelling. The Playable and
 * analytics accessors hand the player either field values or fixed constants. Image lookup tries
 * the metadata image map first and falls back to a thumbnail URL with a size suffix. Parcelling
 * writes every instance field in one fixed order, and the Parcel constructor reads them back in
 * that same order, so the two must always change together. Three comparisons of different
 * strictness exist: equals, isSame and lightEquals.
 */
package privirel.ng.data.rapi;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.model.Identifiable;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.Series;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.metadata.Person;
import privirel.ng.data.play.PlayProgram;

public class Recording implements Parcelable, Playable, Identifiable {

    /**
     * Group 1 greedily takes everything up to the last dot that is followed only by lowercase
     * letters to the end, and group 2 is that extension. So "a.b/show.jpg" splits into "a.b/show"
     * and ".jpg". A URL ending in an uppercase extension or a query string does not match at all.
     */
    private static final Pattern THUMB_PATTERN =
            Pattern.compile("(.*)(\\.[a-z]+)");

    /**
     * Candidate thumbnail sizes as (width, height) pairs, smallest first. getThumbnailUrl picks
     * the one whose width is closest to the request and treats these raw pairs as Pair<Integer,
     * Integer>.
     */
    private static final List<Pair> THUMBNAIL_IMAGE_SIZES =
            Arrays.asList(Pair.create(160, 90), Pair.create(655, 368));

    /**
     * Defaults to 0 for instances from the no-arg and Program constructors. The Parcel constructor
     * overwrites it with whatever value was written, and that value may be null.
     */
    private Long folderId = 0L;

    private boolean encrypted = false;

    /**
     * Has no setter in this class. It is set only through JSON or a parcel, and it takes part in
     * equals.
     */
    private long lastUpdated = 0;

    private long programId;
    /**
     * In this class it is filled only by Gson or the Parcel constructor. It appears in toString
     * and in parcels but not in equals.
     */
    protected long metadataId;
    private String name;
    private String description;
    private String channelName;
    /**
     * Gson reads the UTC-suffixed JSON keys into these Date fields.
     */
    @SerializedName("startTimeUTC")
    private Date startTime;
    @SerializedName("endTimeUTC")
    private Date endTime;
    /**
     * Recording length in seconds. getProgressToDisplay divides the play position by it.
     */
    @SerializedName("duration")
    private int durationSeconds;
    @SerializedName("thumbnail")
    private String thumbnailUrl;
    @SerializedName("isWatched")
    private boolean watched;
    private String playbackUrl;
    /**
     * Read from JSON key recordingId. isSame and equals compare it, and it stays null for
     * recordings copied from a Program.
     */
    @SerializedName("recordingId")
    private Long ruleId;
    @SerializedName("recordingWildcard")
    private String rule;
    /**
     * Null when unknown. Parcels store it as its ordinal or as -1 for null.
     */
    @SerializedName("recordingState")
    private RecordingState state;
    private int channelId;
    @SerializedName("recordingType")
    private RecordingType type;
    @SerializedName("validToUTC")
    private Date validTo;
    /**
     * Used directly as the display progress only while the state is ongoing; see
     * getProgressToDisplay.
     */
    private int progress;
    /**
     * Taken as milliseconds, because getProgressToDisplay divides it by 1000 before comparing it
     * with durationSeconds. Null means no position is known.
     */
    private Integer playPosition;
    /**
     * Image lists keyed by size, handed to Program.chooseMetadataImage. Parcels carry the map as a
     * Serializable inside a Bundle.
     */
    @SerializedName("images")
    private HashMap<String, List<EpgMetadataImage>> metadataImages;
    /**
     * When true, getPinProtectedImageUrl replaces the artwork with a fixed lock drawable.
     */
    @SerializedName("protectedItem")
    private boolean pinProtected;
    @SerializedName("duplicate")
    private boolean isDuplicate;

    private List<Person> actors;
    private List<Person> directors;
    private Series series;
    @SerializedName("removalDateUTC")
    private Date removalDate;

    /**
     * Tells whether this content can be played or not. Playable interface method.
     *
     * @return canBePlayed
     */
    @Override
    public boolean canBePlayed() {
        // Every Recording reports itself as playable, whatever its state or URL.
        return true;
    }

    /**
     * Parcels store the ordinal, so reordering or inserting constants changes how existing parcels
     * decode.
     */
    public enum RecordingState {
        scheduled,
        finished,
        ongoing
    }

    /**
     * Stored in parcels by ordinal, like RecordingState, so the constant order must stay fixed.
     */
    public enum RecordingType {
        individual,
        wildcard
    }

    /**
     * Gives Gson a constructor to call, so field initializers such as folderId = 0 still apply
     * before JSON values are filled in.
     */
    public Recording() {
    }

    /**
     * Creates a new instance of {@link Recording} object using given {@link Program} object.
     *
     * @param program Program object used to create recording.
     */
    public Recording(Program program) {
        // The program must be non-null, and so must its start and end times, because the state
        // derivation below calls after and before on them.
        programId = program.getProgramId();
        name = program.getName();
        description = program.getDescription();

        // The channel name stays null when the program has no channel object.
        channelName = program.getChannel() != null ? program.getChannel().getName() : null;
        startTime = program.getStartTime();
        endTime = program.getEndTime();
        // The program duration is divided by 1000, so it is taken as milliseconds. For example,
        // 5,400,000 becomes 5400 seconds, and any remainder is truncated by the int division.
        durationSeconds = (int) (program.getDuration() / 1000);
        thumbnailUrl = program.getThumbnailUrl();
        watched = false;

        channelId = program.getChannelId();

        Date now = new Date();
        // Derived from the current clock. After the end the state is finished, before the start it
        // is scheduled, and otherwise it is ongoing, which includes the exact start and end
        // instants. A 20:00–21:00 program copied at 20:30 is ongoing.
        state = now.after(program.getEndTime()) ? RecordingState.finished :
                now.before(program.getStartTime()) ? RecordingState.scheduled : RecordingState.ongoing;
        // A copy made from a Program is always an individual recording with no rule or rule id, so
        // isWildcard returns false.
        type = RecordingType.individual;
        ruleId = null;
        rule = null;

        // A PlayProgram supplies its validity from its catchup data. Any other program gets its
        // end time plus 365 days of 24 hours each on the epoch-millisecond timeline, so an end at
        // midnight UTC on day D gives midnight UTC on day D+365.
        if (program instanceof PlayProgram) {
            PlayProgram playProgram = (PlayProgram) program;
            validTo = playProgram.getCatchup().getValidTo();
        } else {
            validTo = new Date(Instant.ofEpochMilli(program.getEndTime()
                                                           .getTime()).plus(365, ChronoUnit.DAYS)
                                      .toEpochMilli());
        }

        removalDate = null;

        encrypted = false;

        // playPosition starts at 0, not null, so getProgressToDisplay yields 0 for a copied
        // recording that is finished or scheduled.
        progress = 0;
        playPosition = 0;
        metadataImages = null;

        pinProtected = false;

        isDuplicate = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reading one field out of place
     * shifts every later read.
     */
    public Recording(Parcel in) {
        programId = in.readLong();
        metadataId = in.readLong();
        name = in.readString();
        description = in.readString();
        channelName = in.readString();
        startTime = Utility.readDate(in);
        endTime = Utility.readDate(in);
        durationSeconds = in.readInt();
        thumbnailUrl = in.readString();
        watched = Utility.readBoolean(in);
        playbackUrl = in.readString();
        // readValue restores the boxed Long and keeps a null that was written.
        folderId = (Long) in.readValue(Long.class.getClassLoader());
        ruleId = (Long) in.readValue(Long.class.getClassLoader());
        rule = in.readString();
        int tmpState = in.readInt();
        // -1 stands for a null state. Any other value indexes values() as an ordinal.
        state = tmpState == -1 ? null : RecordingState.values()[tmpState];
        encrypted = Utility.readBoolean(in);
        channelId = in.readInt();
        int tmpType = in.readInt();
        type = tmpType != -1 ? RecordingType.values()[tmpType] : null;
        validTo = Utility.readDate(in);
        progress = in.readInt();
        playPosition = (Integer) in.readValue(Integer.class.getClassLoader());
        // Images arrive inside a Bundle as a Serializable map. The Bundle is read with this
        // class's loader so the list element type can be resolved.
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        metadataImages = (HashMap<String, List<EpgMetadataImage>>) bundle.getSerializable(KEY_METADATA_IMAGES);
        pinProtected = Utility.readBoolean(in);
        isDuplicate = Utility.readBoolean(in);
        lastUpdated = in.readLong();
        // The lists are rebuilt with Person.CREATOR in the order writeTypedList wrote them. A null
        // list written on the other side comes back as null, which getActors and getDirectors turn
        // into empty lists.
        actors = in.createTypedArrayList(Person.CREATOR);
        directors = in.createTypedArrayList(Person.CREATOR);
        series = in.readParcelable(Series.class.getClassLoader());
        removalDate = Utility.readDate(in);
    }

    /**
     * Required by Parcelable so the framework can rebuild instances through the Parcel
     * constructor.
     */
    public static final Creator<Recording> CREATOR = new Creator<Recording>() {
        @Override
        public Recording createFromParcel(Parcel in) {
            return new Recording(in);
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // The exact class check means an instance of a subclass never equals a plain Recording,
        // even when every field matches.
        if (obj.getClass() != Recording.class) {
            return false;
        }

        Recording recording = (Recording) obj;

        // Compares identity, watched flag, duration, state, folder, start time, name, channel id,
        // rule id, rule text, type, validTo and lastUpdated. Description, end time, URLs,
        // progress, play position, images and people are not compared.
        return programId == recording.programId && watched == recording.watched &&
               durationSeconds == recording.durationSeconds && state == recording.state &&
               Utility.equals(folderId, recording.folderId) &&
               Utility.equals(startTime, recording.startTime) &&
               Utility.equals(name, recording.name) &&
               Utility.equals(channelId, recording.channelId) &&
               Utility.equals(ruleId, recording.ruleId) && Utility.equals(name, recording.name) && Utility.equals(rule, recording.rule) && type == recording.type &&
               Utility.equals(validTo, recording.validTo) &&
               Utility.equals(lastUpdated, recording.lastUpdated);
    }

    public List<Person> getActors() {
        // Returns an immutable empty list instead of null, so callers can iterate safely but
        // cannot add to the result.
        return actors == null ? Collections.emptyList() : actors;
    }

    /**
     * Gets the id of this Recording object.
     *
     * @return id
     */
    @Override
    public String getId() {
        // Returns the same string as getContentId; both are the decimal form of programId.
        return Long.toString(programId);
    }

    public int getChannelId() {
        return channelId;
    }

    /**
     * Gets the name of the channel where recording is on.
     *
     * @return channelName
     */
    public String getChannelName() {
        return channelName;
    }

    /**
     * Gets the content description. Playable interface method.
     *
     * @return contentDescription
     */
    @Override
    public String getContentDescription() {
        return description;
    }

    /**
     * Gets the content id. Playable interface method.
     *
     * @return contentId
     */
    @Override
    public String getContentId() {
        return Long.toString(programId);
    }

    /**
     * Gets the content name. Playable interface method.
     *
     * @return contentName
     */
    @Override
    public String getContentName() {
        return name;
    }

    /**
     * Gets the content type. Playable interface method.
     *
     * @return contentType
     */
    @Override
    public ContentType getContentType() {
        return ContentType.RECORDING;
    }

    /**
     * Gets the content url. Playable interface method.
     *
     * @return contentUrl
     */
    @Override
    public String getContentUrl() {
        return playbackUrl;
    }

    public String getDescription() {
        return description;
    }

    public List<Person> getDirectors() {
        return directors == null ? Collections.emptyList() : directors;
    }

    /**
     * Gets the content duration in seconds. Playable interface method.
     *
     * @return durationInSeconds
     */
    @Override
    public int getDurationInSeconds() {
        return durationSeconds;
    }

    public Date getEndTime() {
        return endTime;
    }

    @Override
    public Integer getEpisodeNumber() {
        return null;
    }

    public Long getFolderId() {
        return folderId;
    }

    /**
     * Gets image url for recording.
     *
     * @param width  Target image width.
     * @param height Target image height.
     * @return imageUrl
     */
    @Override
    public String getImageUrl(int width, int height) {
        ArrayList<String> imageTypes = new ArrayList<>();

        // Only the single size key nearest the requested width is asked for, with poster and
        // widescreen passed as the image kinds. If nothing is chosen, the code falls back to the
        // sized thumbnail, which can itself be null.
        String imageSize = EpgMetadataImage.getClosestImageSizeForWidth(width);
        imageTypes.add(imageSize);

        EpgMetadataImage imageUrl = Program.chooseMetadataImage(metadataImages, imageTypes, "poster", "widescreen");
        return imageUrl != null ? imageUrl.url : getThumbnailUrl(width, height);
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getMetadataId() {
        return metadataId;
    }

    public HashMap<String, List<EpgMetadataImage>> getMetadataImages() {
        return metadataImages;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getPinProtectedImageUrl(int width, int height) {
        // For a PIN-protected recording it returns a fixed drawable resource URI whatever size is
        // requested. Otherwise it returns the normal image lookup.
        return pinProtected ?
                "android.resource://com.welvofen.privirel/drawable/vod_lock" :
                getImageUrl(width, height);
    }

    public Integer getPlayPosition() {
        return playPosition;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    @Override
    public String getPlayerAnalyticsContentId() {
        return getContentId();
    }

    @Override
    public String getPlayerAnalyticsContentName() {
        // Combines the name with the formatted start time, giving "Name (start)". A null name
        // shows as "null".
        return getName() + " (" + DateFormatter.formatPlayerAnalyticsTime(startTime) + ")";
    }

    @Override
    public String getPlayerAnalyticsSeriesInfo() {
        return null;
    }

    /**
     * Gets the stream type. Return always netpvr. PlayerAnalytics metadata method.
     *
     * @return streamType
     */
    @Override
    public String getPlayerAnalyticsStreamType() {
        return "netpvr";
    }

    /**
     * Gets subproperty for player analytics. Returns Channel name (Channel id).
     *
     * @return subProperty
     */
    @Override
    public String getPlayerAnalyticsSubPropertyId() {
        // Looks up the channel through the application singleton's channel manager, so the
        // application instance must exist. It passes null as the second argument, and a channel
        // named News with id 12 yields "News (12)". It returns null when the channel is not found.
        Channel channelData = PrivirelApplication.getInstance()
                                               .getChannelManager()
                                               .getChannelData(getChannelId(), null);
        return channelData != null ? channelData.getName() + " (" + channelData.getChannelId() +
                                     ")" : null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantId() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantName() {
        return null;
    }

    public long getProgramId() {
        return programId;
    }

    public int getProgress() {
        return progress;
    }

    public int getProgressToDisplay() {
        int progress;

        // Ongoing recordings show the progress reported by the server as it stands.
        if (state == RecordingState.ongoing) {
            progress = this.progress;
        } else {
            // Otherwise the play position in milliseconds is taken as a percentage of the duration
            // and capped at 100: 900,000 ms of a 3600 s recording gives 25. If durationSeconds is
            // 0, a positive position gives float infinity, which the cast and min turn into 100,
            // while a position of 0 gives NaN, which casts to 0.
            progress = playPosition != null ?
                    Math.min((int) ((playPosition / 1000F) / (float) durationSeconds * 100), 100) : 0;
        }

        return progress;
    }

    public Date getRemovalDate() {
        return removalDate;
    }

    public String getRule() {
        return rule;
    }

    public Long getRuleId() {
        return ruleId;
    }

    /**
     * Tells the season number (if applicable). Always null.
     *
     * @return seasonNumber
     */
    @Override
    public Integer getSeasonNumber() {
        return null;
    }

    public Series getSeries() {
        return series;
    }

    /**
     * Gets the content source type.
     *
     * @return sourceType
     */
    @Override
    public String getSourceType() {
        return "privirel-program";
    }

    public Date getStartTime() {
        return startTime;
    }

    public RecordingState getState() {
        return state;
    }

    /**
     * Gets the category id for content if it belongs to a category. Always null.
     *
     * @return svodCategoryId
     */
    @Override
    public Long getSvodCategoryId() {
        return null;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Height is ignored, and the size is chosen only by width. Because the comparison is strict,
     * the earlier size wins ties: width 407 picks 160x90 and width 408 picks 655x368.
     */
    public String getThumbnailUrl(int width, int height) {
        Pair<Integer, Integer> chosenSize = null;
        int minWidthDiff = 0;

        for (Pair<Integer, Integer> size : THUMBNAIL_IMAGE_SIZES) {
            int widthDiff = Math.abs(size.first - width);
            if ((chosenSize == null) || (widthDiff < minWidthDiff)) {
                chosenSize = size;
                minWidthDiff = widthDiff;
            }
        }

        // Returns null when there is no thumbnail URL. chosenSize can only be null if the size
        // list were empty.
        if ((thumbnailUrl == null) || (chosenSize == null)) {
            return null;
        }

        // insert the size suffix before the file extension
        Matcher matcher = THUMB_PATTERN.matcher(thumbnailUrl);

        // Inserts the size before the extension, so "show.jpg" at width 200 becomes
        // "show_160x90.jpg". A URL that does not match the pattern is returned unchanged.
        if (matcher.matches()) {
            return matcher.group(1) + "_" + chosenSize.first + "x" + chosenSize.second +
                   matcher.group(2);
        } else {
            return thumbnailUrl;
        }
    }

    public RecordingType getType() {
        return type;
    }

    public Date getValidTo() {
        return validTo;
    }

    /**
     * Tells whether this content has a next episode available instantly.
     * Playable interface method. Always false.
     *
     * @return hasNextEpisode
     */
    @Override
    public boolean hasNextEpisode() {
        return false;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isPinProtected() {
        return pinProtected;
    }

    /**
     * The argument must not be null. This check adds ruleId to the fields lightEquals uses, but it
     * still ignores times, name and folder.
     */
    public boolean isSame(Recording recording) {
        return programId == recording.programId && watched == recording.watched &&
               Utility.equals(state, recording.state) &&
               Utility.equals(ruleId, recording.ruleId);
    }

    public boolean isWatched() {
        return watched;
    }

    public boolean isWildcard() {
        // A missing type counts as not wildcard.
        return type != null && type.equals(RecordingType.wildcard);
    }

    /**
     * The loosest comparison: it checks only program id, watched flag and state. The argument must
     * not be null.
     */
    public boolean lightEquals(Recording recording) {
        return programId == recording.programId && watched == recording.watched &&
               state == recording.state;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDurationInSeconds(int duration) {
        durationSeconds = duration;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public void setMetadataImages(HashMap<String, List<EpgMetadataImage>> metadataImages) {
        this.metadataImages = metadataImages;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPinProtected(boolean pinProtected) {
        this.pinProtected = pinProtected;
    }

    public void setPlayPosition(Integer playPosition) {
        this.playPosition = playPosition;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRemovalDate(Date removalDate) {
        this.removalDate = removalDate;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setState(RecordingState state) {
        this.state = state;
    }

    /**
     * Sets the category id for content if it belongs to a category. Does nothing for recording.
     *
     * @param svodCategoryId Category id.
     */
    @Override
    public void setSvodCategoryId(Long svodCategoryId) {
        // N/A
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setType(RecordingType type) {
        this.type = type;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    @Override
    public String toString() {
        // The output starts with the label RestRecording and leaves out the images, people, series
        // and removal date.
        return "RestRecording[id=" + programId + ", metadataId=" + metadataId + ", name=" + name +
               ", startTime=" + startTime + ", endTime=" + endTime + ", duration=" +
               durationSeconds + ", watched=" + watched + ", channelName=" + channelName +
               ", description=" + description + ", thumbnailUrl=" + thumbnailUrl +
               ", playbackUrl=" + playbackUrl + ", state=" + state + ", type=" + type +
               ", encrypted=" + encrypted + ", channelId=" + channelId + ", folderId=" + folderId +
               ", rule=" + rule + ", ruleId=" + ruleId + ", validTo=" + validTo + ", progress=" +
               progress + ", playPosition=" + playPosition + ", pinProtected=" + pinProtected +
               "isDuplicate=" + isDuplicate + "]";
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    /**
     * The Bundle key shared by writeToParcel and the Parcel constructor, so the image map is found
     * under the same name on both sides.
     */
    private static final String KEY_METADATA_IMAGES = "key_metadata_images";

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that the Parcel constructor reads back
        // field by field.
        dest.writeLong(programId);
        dest.writeLong(metadataId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(channelName);
        Utility.writeDate(startTime, dest);
        Utility.writeDate(endTime, dest);
        dest.writeInt(durationSeconds);
        dest.writeString(thumbnailUrl);
        Utility.writeBoolean(watched, dest);
        dest.writeString(playbackUrl);
        dest.writeValue(folderId);
        dest.writeValue(ruleId);
        dest.writeString(rule);
        // Encodes a null state as -1 and any other state as its ordinal, matching the decoding in
        // the Parcel constructor.
        dest.writeInt(state == null ? -1 : state.ordinal());
        Utility.writeBoolean(encrypted, dest);
        dest.writeInt(channelId);
        dest.writeInt(type != null ? type.ordinal() : -1);
        Utility.writeDate(validTo, dest);
        dest.writeInt(progress);
        dest.writeValue(playPosition);
        // Wraps the image map in a fresh Bundle as a Serializable, so it is written even when the
        // map is null.
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_METADATA_IMAGES, metadataImages);
        dest.writeBundle(bundle);
        Utility.writeBoolean(pinProtected, dest);
        Utility.writeBoolean(isDuplicate, dest);
        dest.writeLong(lastUpdated);

        // The typed lists are written without their class names, so the reader must know to use
        // Person.CREATOR.
        dest.writeTypedList(actors);
        dest.writeTypedList(directors);
        // Series is written with flags 0 and read back with the Series class loader. The removal
        // date follows it as the last value in the layout.
        dest.writeParcelable(series, 0);
        Utility.writeDate(removalDate, dest);
    }
}
