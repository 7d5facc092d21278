/*
 * A Parcelable series entry for the PlayItem view, whose type is always series. It holds an id, a
 * title, program and season counts, a start year, the latest program date, a description, genres
 * and two images. Equality compares every field, while the hash uses only the id. The field order
 * in writeToParcel and in the Parcel constructor must stay aligned.
 */
package privirel.ng.data.play;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import privirel.ng.data.Genre;
import privirel.ng.data.RestProgram;
import privirel.ng.data.metadata.RoviImage;

public class PlaySeries implements PlayItem {

    public static final Parcelable.Creator<PlaySeries> CREATOR = new Parcelable.Creator<PlaySeries>() {
        @Override
        public PlaySeries createFromParcel(Parcel source) {
            return new PlaySeries(source);
        }

        @Override
        public PlaySeries[] newArray(int size) {
            return new PlaySeries[size];
        }
    };
    private long id;
    private int programCount;
    private String title;
    private Date latestProgram;
    private int startYear;
    private int seasonCount;
    private String description;
    private List<Genre> genres;
    private RoviImage backgroundImage;
    private RoviImage coverImage;

    protected PlaySeries(Parcel in) {
        this.id = in.readLong();
        this.programCount = in.readInt();
        this.title = in.readString();
        long tmpLatestProgram = in.readLong();
        // Mirrors writeToParcel, where -1 marks a null date, so a date one millisecond before the
        // epoch also reads back as null.
        this.latestProgram = tmpLatestProgram == -1 ? null : new Date(tmpLatestProgram);
        this.startYear = in.readInt();
        this.seasonCount = in.readInt();
        this.description = in.readString();
        // Reads through Genre.CREATOR; a null list written by writeTypedList comes back as null,
        // not as an empty list.
        this.genres = in.createTypedArrayList(Genre.CREATOR);
        this.backgroundImage = in.readParcelable(RoviImage.class.getClassLoader());
        this.coverImage = in.readParcelable(RoviImage.class.getClassLoader());
    }

    /**
     * Leaves every field at its default, with numbers at zero and references at null, so the
     * getters such as getGenres and getTitle can return null.
     */
    public PlaySeries() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlaySeries that = (PlaySeries) o;
        // Every field takes part, including the counts and images, so two copies of one series
        // stop being equal once any count differs.
        return id == that.id &&
                programCount == that.programCount &&
                startYear == that.startYear &&
                seasonCount == that.seasonCount &&
                Objects.equals(title, that.title) &&
                Objects.equals(latestProgram, that.latestProgram) &&
                Objects.equals(description, that.description) &&
                Objects.equals(genres, that.genres) &&
                Objects.equals(backgroundImage, that.backgroundImage) &&
                Objects.equals(coverImage, that.coverImage);
    }

    @Override
    public RoviImage getBackgroundImage() {
        return this.backgroundImage;
    }

    @Override
    public RoviImage getCoverImage() {
        return this.coverImage;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public List<Genre> getGenres() {
        return this.genres;
    }

    public Date getLatestProgram() {
        return latestProgram;
    }

    @Override
    public long getPlayItemId() {
        return this.id;
    }

    public int getProgramCount() {
        return programCount;
    }

    public int getSeasonCount() {
        return seasonCount;
    }

    public int getStartYear() {
        return startYear;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public RestProgram.Type getType() {
        return RestProgram.Type.series;
    }

    @Override
    public int hashCode() {

        // Only the id is hashed; objects that are equal always share an id, so the hash stays
        // consistent with equals, while series that differ only in other fields share a hash.
        return Objects.hash(id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.programCount);
        dest.writeString(this.title);
        // The date is sent as epoch milliseconds, with -1 in place of null, as the Parcel
        // constructor expects.
        dest.writeLong(this.latestProgram != null ? this.latestProgram.getTime() : -1L);
        dest.writeInt(this.startYear);
        dest.writeInt(this.seasonCount);
        dest.writeString(this.description);
        // Written as a typed list so that the constructor can rebuild it with Genre.CREATOR
        // without reading class names.
        dest.writeTypedList(this.genres);
        dest.writeParcelable(this.backgroundImage, flags);
        dest.writeParcelable(this.coverImage, flags);
    }
}
