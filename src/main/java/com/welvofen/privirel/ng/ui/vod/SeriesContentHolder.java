/*
 * Holds the data for one series: the series item, its optional program-library metadata, display
 * flags and a list of seasons, each holding episodes that wrap VOD items. Callers fill seasons and
 * episodes through addSeason and addEpisode, and nothing here sorts or loads them. Both nested
 * types can be written to an Android Parcel. An episode writes its VOD item and bookmark and
 * rebuilds its icon helper when read back. A season writes its name, number, episode list and
 * loaded flag, and sends an empty episode list when it holds more than 100 episodes.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welvofen.privirel.ng.model.MetaFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privirel.ng.data.Content;
import privirel.ng.data.NamedItem;
import privirel.ng.data.SeriesContent;
import privirel.ng.data.VodContent;
import privirel.ng.data.VodContentIconHelper;

/**
 * Accessors that read through seriesContent return 0 or null while it is unset, so a holder can be
 * built before its series is assigned.
 */
public class SeriesContentHolder {

    private boolean hasMovieVods;

    private boolean displayEpisodeDescription = true;
    private boolean expandMetadata = false;

    private SeriesContent seriesContent;

    /**
     * Kept in insertion order: addSeason neither sorts nor removes duplicates, and getSeasons
     * hands out this same list, so callers' changes show up here.
     */
    private List<SeriesSeason> seasons = new ArrayList<>();

    /**
     * Stays null until setProgramLibraryMetadata is called.
     */
    private MetaFactory.MetaProgramLibrary programLibraryMetadata;

    public SeriesContent getSeriesContent() {
        return seriesContent;
    }

    public void setSeriesContent(SeriesContent seriesContent) {
        this.seriesContent = seriesContent;
    }

    public long getId() {
        // Falls back to 0 when no series is assigned.
        return seriesContent != null ? seriesContent.getId() : 0;
    }

    public String getSeriesTitle() {
        // Reads the title through the Content view of the series item, and gives null when no
        // series is set.
        return seriesContent != null ? ((Content)(seriesContent)).getTitle() : null;
    }

    public String getSeriesTitleCover() {
        // Passes 0 for both image sizes; what image that yields is decided by Content.getImageUrl.
        return seriesContent != null ? ((Content)(seriesContent)).getImageUrl(0, 0) : null;
    }

    public boolean hasMovieVods() {
        return hasMovieVods;
    }

    public List<SeriesSeason> getSeasons() {
        return seasons;
    }

    public void addSeason(SeriesSeason season) {
        seasons.add(season);
    }

    public boolean displayDescription() {
        return displayEpisodeDescription;
    }


    @Override
    public String toString() {
        return "SeriesContent[seriesTitle=" + this.getSeriesTitle() +
                ", seriesTitleCover=" + this.getSeriesTitleCover() +
                ", seasons=" + seasons + "]";
    }

    public boolean isExpandMetadata() {
        return expandMetadata;
    }

    public void setExpandMetadata(boolean expandMetadata) {
        this.expandMetadata = expandMetadata;
    }

    public MetaFactory.MetaProgramLibrary getProgramLibraryMetadata() {
        return programLibraryMetadata;
    }

    public void setProgramLibraryMetadata(MetaFactory.MetaProgramLibrary programLibraryMetadata) {
        this.programLibraryMetadata = programLibraryMetadata;
    }


    /**
     * One season: its name and number, an optional season item, its episodes and a flag saying
     * whether all episodes have been fetched. Equality uses number and name, while ordering uses
     * the number alone, so two seasons with the same number but different names compare as 0 and
     * are still not equal.
     */
    public static class SeriesSeason implements Comparable<SeriesSeason>, NamedItem, Parcelable {

        /**
         * Wraps one VOD item plus a playback bookmark; most getters read straight through to the
         * VOD item, so they throw NullPointerException until setVodContent has run.
         */
        public static class SeriesEpisode implements Comparable<SeriesEpisode>, Parcelable {
            private VodContent vodContent;

            /**
             * Built from the VOD item's age limit and content rating whenever the item is set or
             * read from a parcel; getAgeRating reads from it.
             */
            private VodContentIconHelper contentIconHelper;

            public VodContent getVodContent() {
                return vodContent;
            }

            public void setVodContent(VodContent vodContent) {
                this.vodContent = vodContent;
                // Rebuilding the helper here keeps the age rating in step with the new item; a
                // null argument throws NullPointerException after the field has already been
                // assigned.
                this.contentIconHelper = new VodContentIconHelper(vodContent.getAgeLimit(), vodContent.getContentRating());
            }

            public String getTitle() {
                return vodContent.getTitle();
            }

            public long getId() {
                return vodContent.getId();
            }

            public String getAgeRating() {
                return contentIconHelper.getAgeRating();
            }

            public int getDuration() {
                return vodContent.getLength();
            }

            public Date getValidFrom() {
                return vodContent.getValidFrom();
            }

            /**
             * Held only here, not in the VOD item; SeriesDataLoader creates every episode with a
             * bookmark of 0.
             */
            private long bookmark;

            public long getBookmark() {
                return bookmark;
            }

            public void setBookmark(long bookmark) {
                this.bookmark = bookmark;
            }

            public boolean isFavorite() {
                return vodContent.isFavorite();
            }

            public String getDescription() {
                return vodContent.getDescription();
            }

            public int getEpisodeNumber() {
                return vodContent.getEpisode();
            }

            public String getCoverUrl(int desiredWidth, int maxWidth) {
                return vodContent.getKeyArtUrl(desiredWidth, maxWidth);
            }

            public VodContentIconHelper getContentIconHelper() {
                return this.contentIconHelper;
            }

            public boolean isPlayable() {
                return VodHelper.isPlayable(vodContent);
            }

            @Override
            public String toString() {
                return "SeriesEpisode[title=" + this.getTitle() +
                        ", episodeNumber=" + this.getEpisodeNumber() +
                        ", duration=" + this.getDuration() +
                        ", bookmark=" + bookmark +
                        ", favorite=" + isFavorite() +
                        ", description=" + getDescription() +
                        ", ageRating=" + getAgeRating() +
                        ", playable=" + isPlayable() +
                        ", id=" + getId() + "]";
            }

            @Override
            public int compareTo(SeriesEpisode another) {
                // Ascending by episode number, e.g. episode 2 against episode 5 gives -1. Equal
                // numbers give 0, and Collections.sort is stable, so such episodes keep their list
                // order.
                return getEpisodeNumber() == another.getEpisodeNumber() ? 0 : (getEpisodeNumber() < another.getEpisodeNumber() ? -1 : 1);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The write order must match the Parcel constructor: VOD item first, then
                // bookmark. The icon helper is not written; it is rebuilt on read.
                dest.writeParcelable(this.vodContent, flags);
                dest.writeLong(this.bookmark);
            }

            public SeriesEpisode() {
            }

            protected SeriesEpisode(Parcel in) {
                this.vodContent = in.readParcelable(VodContent.class.getClassLoader());
                this.bookmark = in.readLong();
                // Recreates the helper from the item just read, which throws if the parcel held a
                // null item.
                this.contentIconHelper = new VodContentIconHelper(this.vodContent.getAgeLimit(), this.vodContent.getContentRating());
            }

            /**
             * Android uses this to rebuild episodes from a parcel, including those inside a
             * parceled season's episode list.
             */
            public static final Parcelable.Creator<SeriesEpisode> CREATOR = new Parcelable.Creator<SeriesEpisode>() {
                public SeriesEpisode createFromParcel(Parcel source) {
                    return new SeriesEpisode(source);
                }

                public SeriesEpisode[] newArray(int size) {
                    return new SeriesEpisode[size];
                }
            };
        }


        /**
         * Not written to the parcel, so a season rebuilt from a Parcel has this set to null.
         */
        private SeriesContent seasonContent;

        private List<SeriesEpisode> episodes = new ArrayList<>();

        /**
         * Starts false; SeriesDataLoader sets it to true on each season it builds from a provider
         * response.
         */
        private boolean allEpisodesLoaded = false;

        private String seasonName;

        private int seasonNumber;

        public SeriesSeason() {
        }

        public SeriesContent getSeasonContent() {
            return seasonContent;
        }

        public void setSeasonContent(SeriesContent seasonContent) {
            this.seasonContent = seasonContent;
        }

        public String getName() {
            return seasonName;
        }

        public void setName(String seasonName) {
            this.seasonName = seasonName;
        }

        public int getSeasonNumber() {
            return seasonNumber;
        }

        public void setSeasonNumber(int seasonNumber) {
            this.seasonNumber = seasonNumber;
        }

        public List<SeriesEpisode> getEpisodes() {
            return episodes;
        }

        public void addEpisode(SeriesEpisode episodes) {
            this.episodes.add(episodes);
        }

        public boolean getAllEpisodesLoaded() {
            return allEpisodesLoaded;
        }

        public void setAllEpisodesLoaded(boolean allEpisodesLoaded) {
            this.allEpisodesLoaded = allEpisodesLoaded;
        }

        @Override
        public String toString() {
            return "SeriesSeason[seasonNumber=" + seasonNumber +
                    ", episodes=" + episodes +
                    ", allEpisodesLoaded=" + allEpisodesLoaded +
                    ", " +
                    "]";
        }

        @Override
        public int compareTo(SeriesSeason another) {
            // Ascending by season number: season 1 against season 3 gives -1, and season 3 against
            // season 1 gives 1.
            return this.seasonNumber == another.getSeasonNumber() ? 0 : (this.seasonNumber < another.getSeasonNumber() ? -1 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Requires exactly the same class, so an instance of a subclass never equals a
            // SeriesSeason.
            if (o == null || getClass() != o.getClass()) return false;

            SeriesSeason season = (SeriesSeason) o;

            // TextUtils.equals treats two null names as equal.
            return seasonNumber == season.seasonNumber &&
                    TextUtils.equals(seasonName, season.seasonName);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in the Parcel constructor below.
            dest.writeString(this.seasonName);
            dest.writeInt(this.seasonNumber);

            // Safeguard in the case too many episodes are in season
            List<SeriesEpisode> parceledEpisodes = this.episodes;
            // With 101 episodes the parcel gets none, while exactly 100 are all written;
            // allEpisodesLoaded is still written as it stands.
            if (episodes.size() > 100) {
                // Only the parcel gets an empty list; this season keeps its own episodes.
                parceledEpisodes = new ArrayList<>();
            }


            // Each episode is written through its own writeToParcel, because SeriesEpisode is
            // Parcelable.
            dest.writeList(parceledEpisodes);
            // Written as a boxed Boolean through writeValue, to match the readValue cast in the
            // constructor.
            dest.writeValue(this.allEpisodesLoaded);
        }

        protected SeriesSeason(Parcel in) {
            this.seasonName = in.readString();
            this.seasonNumber = in.readInt();
            // A fresh list is needed because readList appends into the list it is given.
            this.episodes = new ArrayList<>();
            in.readList(this.episodes, SeriesEpisode.class.getClassLoader());
            // The cast and unboxing rely on the parcel holding the Boolean that writeToParcel
            // wrote.
            this.allEpisodesLoaded = (Boolean) in.readValue(Boolean.class.getClassLoader());
        }

        public final static Parcelable.Creator<SeriesSeason> CREATOR = new Parcelable.Creator<SeriesSeason>() {
            @Override
            public SeriesSeason createFromParcel(Parcel source) {
                return new SeriesSeason(source);
            }

            @Override
            public SeriesSeason[] newArray(int size) {
                return new SeriesSeason[size];
            }
        };
    }
}
