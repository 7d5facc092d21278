/*
 * A Parcelable holder for a program's series id, title, season and episode, with getters but no
 * setters. The Parcel constructor and writeToParcel share the same field order: id, title, season,
 * episode.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Series information of one program: the series id and title and the program's season and
 * episode numbers, 0 when unknown.
 */
public class Series implements Parcelable {

    public static final Creator<Series> CREATOR = new Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel in) {
            return new Series(in);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };

    private long seriesId;
    private String title;
    private int season;
    private int episode;

    public Series() {
    }

    /**
     * Reads a long, a string and two ints. Any change to this order must also be made in
     * writeToParcel, or season and episode would swap or later reads would fall out of step.
     */
    protected Series(Parcel in) {
        seriesId = in.readLong();
        title = in.readString();
        season = in.readInt();
        episode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getEpisode() {
        return episode;
    }

    public int getSeason() {
        return season;
    }

    public long getSeriesId() {
        return seriesId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(seriesId);
        dest.writeString(title);
        dest.writeInt(season);
        dest.writeInt(episode);
    }
}
