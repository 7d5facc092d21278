/*
 * Gson model that ties a recording's play position to a program id. It has no setters, so values
 * come only from the constructor or from Gson.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

public class RecordingBookmark {
  @SerializedName("programId")
  private long programId;
  @SerializedName("playPosition")
  private int playPosition;
  /**
   * Boxed, so a missing or null lastUpdated stays null instead of defaulting to 0 the way
   * playPosition does.
   */
  @SerializedName("lastUpdated")
  private Long lastUpdated;

  public RecordingBookmark(long programId, int playPosition, Long lastUpdated) {
    this.programId = programId;
    this.playPosition = playPosition;
    this.lastUpdated = lastUpdated;
  }

  public long getProgramId() {
    return programId;
  }

  public int getPlayPosition() {
    return playPosition;
  }

  public Long getLastUpdated() {
    return lastUpdated;
  }
}
