/*
 * Abstract base for a program, holding the fields shared across program sources. Identity comes
 * from id alone and ordering from start time. Dates are built lazily from the abstract millisecond
 * getters and then cached. Subclasses supply times, duration, thumbnails and image selection.
 */
package privirel.ng.data;

import android.os.Parcelable;

import com.welvofen.privirel.ng.model.Identifiable;
import com.welvofen.privirel.ng.model.Remindable;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.rapi.Recording;

public abstract class RestProgram implements Parcelable, Remindable, Identifiable {
  protected long id;

  @SerializedName("metadataProgramId")
  protected long metadataProgramId;

  protected String name;
  protected ProgramStatus status;
  protected Date startTimeDate;
  protected Date endTimeDate;

  /**
   * Gson reads either "description" or "shortDescription" into this field.
   */
  @SerializedName(alternate = "shortDescription", value = "description")
  protected String description;

  /**
   * JSON "serviceId" is the primary name, with "channelId" accepted as an alternate.
   */
  @SerializedName(alternate = "channelId", value = "serviceId")
  protected int channelId;

  protected Recording recording;

  protected Type type;

  protected List<Genre> genres;

  protected Series series;

  protected Float starRating;
  protected Float imdbRating;
  /**
   * Accepts "content_rating", "contentRating" or "contentRatings".
   */
  @SerializedName(alternate = {"contentRating", "contentRatings"}, value = "content_rating")
  protected ArrayList<String> contentRating;
  protected String ageLimit;

  /**
   * Orders by start time, which may build and cache the Date on first use.
   */
  public int compareTo(Remindable remindable) {
    return getStartTime().compareTo(remindable.getStartTime());
  }

  @Override
  public int compareTo(Object o) {
    return compareTo((Remindable) o);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o == null) {
      return false;
    } else if (o.getClass() != this.getClass()) {
      return false;
    }

    return ((RestProgram) o).id == this.id;
  }

  @Override
  public int hashCode() {
    return (int) id;
  }

  public String getAgeLimit() {
    return ageLimit;
  }

  public int getChannelId() {
    return channelId;
  }

  public List<String> getContentRating() {
    return contentRating;
  }

  public String getDescription() {
    return description;
  }

  public abstract long getDuration();

  /**
   * Builds the Date from getEndTimeMillis only on the first call and caches it. Later changes to
   * the millis don't show here unless setEndTime replaces the cached Date.
   */
  @Override
  public Date getEndTime() {
    if (endTimeDate == null) {
      endTimeDate = new Date(getEndTimeMillis());
    }

    return endTimeDate;
  }

  public abstract long getEndTimeMillis();

  public List<Genre> getGenres() {
    return genres != null ? genres : Collections.<Genre>emptyList();
  }

  @Override
  public String getId() {
    return Long.toString(id);
  }


  public Float getImdbRating() {
    return imdbRating;
  }

  public long getMetadataProgramId() {
    return metadataProgramId;
  }

  @Override
  public String getName() {
    return name;
  }

  public long getProgramId() {
    return id;
  }

  public Recording getRecording() {
    return recording;
  }

  public Series getSeries() {
    return series;
  }

  public Float getStarRating() {
    return starRating;
  }

  @Override
  public Date getStartTime() {
    if (startTimeDate == null) {
      startTimeDate = new Date(getStartTimeMillis());
    }

    return startTimeDate;
  }

  public abstract long getStartTimeMillis();

  public ProgramStatus getStatus() {
    return status;
  }

  public abstract String getThumbnailUrl(final int width, final int height);

  public Type getType() {
    // A program of type "other" that has a series attached is reported as "series". Every other
    // combination returns the stored type, which may be null.
    return type == Type.other && series != null ? Type.series : type;
  }

  public boolean isEnded() {
    // The end moment itself counts as not ended. Together with isOngoing, the program is ongoing
    // on the half-open interval from start up to, but not including, end.
    return getEndTimeMillis() < System.currentTimeMillis();
  }

  public boolean isOngoing() {
    long currentTimeMillis = System.currentTimeMillis();
    return getStartTimeMillis() <= currentTimeMillis && getEndTimeMillis() > currentTimeMillis;
  }

  public void setChannelId(int channelId) {
    this.channelId = channelId;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Only replaces the cached Date here; getEndTimeMillis is unaffected unless a subclass also
   * updates its millis, as Program does.
   */
  public void setEndTime(Date endTime) {
    this.endTimeDate = endTime;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setProgramId(long programId) {
    this.id = programId;
  }

  public void setRecording(Recording recording) {
    this.recording = recording;
  }

  public void setStartTime(Date startTime) {
    this.startTimeDate = startTime;
  }

  public void setStatus(ProgramStatus status) {
    this.status = status;
  }

  public abstract String chooseImage(List<String> imageTypePriority);

  public abstract EpgMetadataImage chooseMetadataImage(List<String> imageTypePriority, String imageType, String aspectRatio);

  /**
   * Sorts Programs by ascending end time, using the cached or lazily built end Dates.
   */
  public static class EndTimeComparator implements Comparator<Program> {
    @Override
    public int compare(Program lhs, Program rhs) {
      return lhs.getEndTime().compareTo(rhs.getEndTime());
    }
  }

  /**
   * Program parcels this enum by ordinal, so reordering its constants changes how existing parcel
   * values are read.
   */
  public enum Type {
    series, movie, other
  }

  /**
   * Also parcelled by ordinal in Program, with -1 standing for null.
   */
  public enum ProgramStatus {
    past, live, upcoming
  }
}
