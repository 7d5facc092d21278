/*
 * Gson model of a vod id and a play position, read from and written to the JSON keys vod_id and
 * play_position.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

public class Bookmark {
  @SerializedName("vod_id")
  private long vodId;

  @SerializedName("play_position")
  private int playPosition;

  public long getVodId() {
    return vodId;
  }

  public void setVodId(long vodId) {
    this.vodId = vodId;
  }

  public int getPlayPosition() {
    return playPosition;
  }

  public void setPlayPosition(int playPosition) {
    this.playPosition = playPosition;
  }

  @Override
  public String toString() {
    // Joins id and position with a colon; vodId 42 at position 1300 gives "42:1300".
    return vodId + ":" + playPosition;
  }
}
