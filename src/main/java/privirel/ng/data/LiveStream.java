/*
 * Wraps a live TV channel as a Playable, keeping the channel id, name, pay-TV flag and a stream
 * URL that stays null until setContentUrl is called. Static values come from these fields, while
 * each player-analytics getter asks the LiveEPGDataManager singleton for the program airing on
 * this channel at the current moment, so results change as programs change and are null (or 0)
 * when no program is found. Parcel reading and writing follow one order: name, url, pay-TV flag as
 * int, channel id.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;

import java.util.Date;
import java.util.Objects;

public class LiveStream implements Parcelable, Playable
{
    private int channelId;
    private String name;
    private String url = null;
    private boolean payTv;

    public LiveStream(Parcel parcel) {
        // Must read in the same order writeToParcel writes.
        name = parcel.readString();
        url = parcel.readString();
        payTv = (parcel.readInt() != 0);
        channelId = parcel.readInt();
    }

    public LiveStream(String name, boolean payTv, int channelId) {
        this.name = name;
        this.payTv = payTv;
        this.channelId = channelId;
    }

    public LiveStream(Channel channel) {
        // Throws NullPointerException for a null channel; the URL is left null.
        Objects.requireNonNull(channel);
        name = channel.getName();
        payTv = channel.isScrambled();
        channelId = channel.getChannelId();
    }

    @Override
    public boolean canBePlayed() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getChannelId() {
        return channelId;
    }

    @Override
    public String getContentDescription() {
        return "";
    }

    @Override
    public String getContentId() {
        // Channel id as text, e.g. 42 becomes "42".
        return Integer.toString(channelId);
    }

    @Override
    public String getContentName() {
        return name;
    }

    @Override
    public ContentType getContentType() {
        // Scrambled channels report LIVE_PAYTV, all others LIVE_FTA.
        return payTv ? ContentType.LIVE_PAYTV : ContentType.LIVE_FTA;
    }

    @Override
    public String getContentUrl() {
        return url;
    }

    @Override
    public int getDurationInSeconds() {
        // duration is not applicable to a live stream
        return 0;
    }

    @Override
    public Integer getEpisodeNumber() {
        return null;
    }

    @Override
    public String getImageUrl(int width, int height) {
        return null;
    }

    @Override
    public String getPinProtectedImageUrl(int w, int h) {
        // No images exist for live streams, so this also returns null.
        return getImageUrl(w, h);
    }

    public long getPlayerAnalyticsContentExternalId() {
        // Metadata id of the program airing now, or 0 when the EPG has none.
        LiveEPGDataManager liveEpgManager = LiveEPGDataManager.getInstance();
        RestProgram program = liveEpgManager.getProgramAt(channelId, new Date());
        return program != null ? program.getMetadataProgramId() : 0;
    }

    @Override
    public String getPlayerAnalyticsContentId() {
        LiveEPGDataManager liveEpgManager = LiveEPGDataManager.getInstance();
        RestProgram program = liveEpgManager.getProgramAt(channelId, new Date());
        return program != null ? Long.toString(program.getProgramId()) : null;
    }

    @Override
    public String getPlayerAnalyticsContentName() {
        LiveEPGDataManager liveEpgManager = LiveEPGDataManager.getInstance();
        RestProgram program = liveEpgManager.getProgramAt(channelId, new Date());
        // E.g. a program named News gives "News (" plus its formatted start time plus ")"; null
        // when no current program is found.
        return program != null ? (program.getName() + " (" + DateFormatter.formatPlayerAnalyticsTime(program.getStartTime()) + ")") : null;
    }

    @Override
    public String getPlayerAnalyticsSeriesInfo() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsStreamType() {
        return "livetv";
    }

    @Override
    public String getPlayerAnalyticsSubPropertyId() {
        // Channel name plus id, e.g. Sport and 7 give "Sport (7)"; a null name yields "null (7)".
        return getContentName() + " (" + channelId + ")";
    }

    @Override
    public String getPlayerAnalyticsVideoVariantId() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantName() {
        return null;
    }

    @Override
    public Integer getSeasonNumber() {
        return null;
    }

    @Override
    public String getSourceType() {
        return "privirel-live";
    }

    @Override
    public Long getSvodCategoryId() {
        return null;
    }

    @Override
    public boolean hasNextEpisode() { return false; }

    public void setContentUrl(String url) {
        this.url = url;
    }

    @Override
    public void setSvodCategoryId(Long svodCategoryId) {

    }

    @Override
    public String toString() {
        return "LiveStream[" +
                "channelId=" + channelId +
                ",name=" + name +
                ",url=" + url +
                ",paytv=" + payTv +
                "]";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(url);
        parcel.writeInt(payTv ? 1 : 0);
        parcel.writeInt(channelId);
    }

    public static final Parcelable.Creator<LiveStream> CREATOR = new Parcelable.Creator<LiveStream>() {
        @Override
        public LiveStream createFromParcel(Parcel in) {
            return new LiveStream(in);
        }

        @Override
        public LiveStream[] newArray(int size) {
            return new LiveStream[size];
        }
    };
}
