/*
 * Holds one recording search hit, including type-keyed metadata images mapped from the JSON key
 * "images". convertToRecording turns it into a Recording that the rest of the code can treat as a
 * finished individual recording.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Watchable;

public class RecordingSearchResult extends SearchResult {
  private Date startTimeUTC;
  private int channelId;
  private boolean isWatched;
  private long folderId;
  /**
   * Never set or read by convertToRecording; it is only exposed through its getter.
   */
  private Watchable watchableItem;

  @SerializedName("images")
  private HashMap<String, List<EpgMetadataImage>> metadataImages;

  /**
   * startTimeUTC must be non-null. The end is start plus duration seconds times 1000: 3600 gives
   * an end 3,600,000 ms later. duration is also cast to int for the seconds field. The search
   * result's imageUrl becomes the thumbnail URL. State and type are always set to finished and
   * individual, whatever the hit holds.
   */
  public Recording convertToRecording() {
    Recording rec = new Recording();
    rec.setProgramId(id);
    rec.setName(title);
    rec.setStartTime(startTimeUTC);
    rec.setEndTime(new Date(startTimeUTC.getTime() + (duration * 1000L)));
    rec.setDurationInSeconds((int) duration);
    rec.setChannelId(channelId);
    rec.setWatched(isWatched);
    rec.setDescription(description);
    rec.setFolderId(folderId);
    rec.setThumbnailUrl(imageUrl);
    rec.setState(Recording.RecordingState.finished);
    rec.setType(Recording.RecordingType.individual);
    rec.setMetadataImages(metadataImages);
    rec.setPinProtected(protectedItem);
    return rec;
  }

  public int getChannelId() {
    return channelId;
  }

  public long getFolderId() {
    return folderId;
  }

  public HashMap<String, List<EpgMetadataImage>> getMetadataImages() {
    return metadataImages;
  }

  public Date getStartTimeUTC() {
    return startTimeUTC;
  }

  public Watchable getWatchableItem() {
    return watchableItem;
  }

  public boolean isWatched() {
    return isWatched;
  }

  public void setChannelId(int channelId) {
    this.channelId = channelId;
  }

  public void setFolderId(long folderId) {
    this.folderId = folderId;
  }

  public void setMetadataImages(HashMap<String, List<EpgMetadataImage>> metadataImages) {
    this.metadataImages = metadataImages;
  }

  public void setStartTimeUTC(Date startTimeUTC) {
    this.startTimeUTC = startTimeUTC;
  }

  public void setWatched(boolean watched) {
    isWatched = watched;
  }
}
