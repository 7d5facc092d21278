/*
 * Models one video item (film, episode, season, series or event) and exposes it as a Playable and
 * Identifiable item. Plain fields hold the item's own data. The AsyncResource-typed fields hold
 * links to related items, such as its seasons, episodes, parent season or series, views, metadata
 * and purchasables, which are fetched through the API. Several Playable getters delegate to the
 * overridable getId, getName and getDescription, so subclasses that override those also change the
 * content and analytics values. Equality uses id and type, while the content comparator snapshot
 * also compares source type. The play position is the one field replaced after loading, through
 * setPlayPosition or updatePlayPosition.
 */
package privirel.ng.mediamorph.data;

import com.welvofen.privirel.ng.model.Identifiable;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@SuppressWarnings("WeakerAccess")
@HalResource()
public class Watchable implements Identifiable, Playable, Serializable
{
    public static final String TYPE_EVENT = "EVENT";
    public static final String TYPE_FILM = "film";
    public static final String TYPE_EPISODE = "episode";
    public static final String TYPE_SEASON = "season";
    public static final String TYPE_SERIES = "series";
    public static final String SOURCE_TYPE_EVV = "evv";
    public static final String SOURCE_TYPE_AMAZON = "amazon";
    public static final String SOURCE_TYPE_PRIVIREL_VOD = "privirel-vod";
    public static final String SOURCE_TYPE_RUUTU = "ruutuplus";
    public static final String SOURCE_TYPE_PRIVIREL_PROGRAM = "privirel-program";
    public static final String SOURCE_TYPE_YLEAREENA = "yleareena";

    /**
     * Returned by getSeasonType, which classifies a season by the format of its id.
     */
    public enum SeasonType
    {
        normal, monthly, unknown
    }

    /**
     * Together with type, this is the only field that equals and hashCode use.
     */
    private String id;
    private String type;
    /**
     * Protected so WatchableEvent can read the raw name directly, bypassing its own overridden
     * getName.
     */
    protected String name;
    private String originalName;
    private String description;
    private RunningTime runtime;
    /**
     * Stays 0 when unset, and then appears as "(0)" in the analytics names.
     */
    private int releaseYear;
    private AgeRatings ageRatings;
    private CriticRatings ratings;
    private Video video;
    private String channelLogoUrl;
    private Theme theme;
    private List<String> genres;
    private List<String> originalLanguages;
    private SeriesData seriesData;
    /**
     * getEpisodesStartingFrom dereferences episodes, so that call requires this resource to be
     * set.
     */
    private SeasonsAsyncResource seasons;
    private EpisodesAsyncResource episodes;
    private WatchableAsyncResource season;
    private WatchableAsyncResource series;
    private ViewDefinitionAsyncResource filmView;
    private ViewDefinitionAsyncResource seriesView;
    private MetadataAsyncResource metadata;
    private PlayPosition playPosition;
    private Image defaultCoverImage;
    private Image defaultBackgroundImage;
    private String externalId;
    private String sourceType;
    private PurchasableListAsyncResource purchasables;
    /**
     * Only the first entry is used, for the analytics sub-property and video-variant ids.
     */
    private List<Purchase> relatedPurchases;
    private List<WatchableTrailer> trailers;
    private Link deepLink;
    private Link nextEpisode;
    private Link self;
    private UpcomingOfferReleaseDates offerReleaseDates;

    @Override
    public boolean canBePlayed()
    {
        // Playability depends only on a video being present, not on purchases or source type.
        return null != video;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Uses getClass rather than instanceof, so a WatchableEvent never equals a plain Watchable
        // with the same id and type.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        Watchable watchable = (Watchable) o;
        // Unlike type, id is compared with id.equals, so this object's id must be non-null.
        if (!id.equals(watchable.id))
        {
            return false;
        }
        return Objects.equals(type, watchable.type);
    }

    public AgeRatings getAgeRatings()
    {
        return ageRatings;
    }

    public String getChannelLogoUrl()
    {
        return channelLogoUrl;
    }

    /**
     * The content id, name and description go through the overridable getters, so a subclass that
     * overrides getName or getDescription changes these values too.
     */
    @Override
    public String getContentDescription()
    {
        return getDescription();
    }

    @Override
    public String getContentId()
    {
        return getId();
    }

    @Override
    public String getContentName()
    {
        return getName();
    }

    @Override
    public ContentType getContentType()
    {
        return ContentType.WATCHABLE;
    }

    @Override
    public String getContentUrl()
    {
        return null;
    }

    public CriticRatings getCriticRatings()
    {
        return ratings;
    }

    public Link getDeepLink()
    {
        return deepLink;
    }

    public Image getDefaultBackgroundImage()
    {
        return defaultBackgroundImage;
    }

    public Image getDefaultCoverImage()
    {
        return defaultCoverImage;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public int getDurationInSeconds()
    {
        // Truncates to whole seconds; for example, 5,400,900 ms gives 5400. With no runtime the
        // result is 0.
        return null == runtime ? 0 : (int)(runtime.getTotalMs() / 1000);
    }

    /**
     * Prefixes the episode number unless the name already starts with it. Episode 3 named "Pilot"
     * gives "3. Pilot", while "3. Pilot" is returned as is. Without series data the plain name is
     * returned, and without a name only the number, such as "3".
     */
    public String getEpisodeName()
    {
        SeriesData seriesData = getSeriesData();
        String name = getName();
        if (null == seriesData)
        {
            return name;
        }

        if (null == name)
        {
            return Integer.toString(seriesData.getEpisodeNumber());
        }
        else
        {
            // Only the leading characters are tested, so for episode 3 a name such as "30 Days" is
            // also returned unchanged.
            if (name.startsWith(Integer.toString(seriesData.getEpisodeNumber())))
            {
                return name;
            }
            else
            {
                // Formats the number with the application locale.
                return String.format(PrivirelApplication.getLocale(), "%d. %s", seriesData.getEpisodeNumber(),
                    name);
            }
        }
    }

    @Override
    public Integer getEpisodeNumber()
    {
        return null == seriesData ? null : seriesData.getEpisodeNumber();
    }

    public AsyncResource<Episodes> getEpisodes()
    {
        return episodes;
    }

    public AsyncResource<Episodes> getEpisodesStartingFrom(int episode)
    {
        return episodes.startingFromEpisode(episode);
    }

    public String getExternalId()
    {
        return externalId;
    }

    public AsyncResource<ViewDefinition> getFilmView()
    {
        return filmView;
    }

    public List<String> getGenres()
    {
        return genres;
    }

    @Override
    public String getId()
    {
        return id;
    }

    /**
     * Returns the default cover or background image, whichever has an original aspect ratio closer
     * to horizontalSize / verticalSize. For a 16:9 request (about 1.78), a cover of 0.70 and a
     * background of 1.78, the background wins.
     */
    public Image getImage(int horizontalSize, int verticalSize)
    {
        final float TARGET_RATIO = ((float)horizontalSize) / verticalSize;
        // A missing image counts as ratio 0 in the comparison below.
        float coverRatio = 0f;
        float backgroundRatio = 0f;

        if (null != defaultCoverImage)
        {
            coverRatio = defaultCoverImage.getOriginalAspectRatio();
        }

        if (null != defaultBackgroundImage)
        {
            backgroundRatio = defaultBackgroundImage.getOriginalAspectRatio();
        }

        // The comparison is strictly greater, so a tie picks the cover image.
        if (Math.abs(TARGET_RATIO - coverRatio) > Math.abs(TARGET_RATIO - backgroundRatio))
        {
            return defaultBackgroundImage;
        }
        else
        {
            return defaultCoverImage;
        }
    }

    public Image getImage(CoverOrientation coverOrientation)
    {
        // Portrait asks for a 16:23 target (about 0.70) and landscape for 16:9 (about 1.78).
        if (coverOrientation == CoverOrientation.Portrait)
        {
            return getImage(16, 23);
        }
        else if (coverOrientation == CoverOrientation.Landscape)
        {
            return getImage(16, 9);
        }
        else
        {
            // Any other orientation, including null, skips the ratio comparison.
            return getDefaultCoverImage();
        }

    }

    @Override
    public String getImageUrl(int verticalSize, int horizontalSize)
    {
        // The first parameter becomes the horizontal term of the ratio in getImage, and the same
        // pair goes on to the scaler. The result is null when getImage returns no image.
        Image image = getImage(verticalSize, horizontalSize);
        if (null == image)
        {
            return null;
        }
        return image.getScalerImage(verticalSize, horizontalSize);
    }

    public AsyncResource<Metadata> getMetadata()
    {
        // An invalid metadata resource is reported as absent, so callers need only a null check.
        return null == metadata || !metadata.isValid() ? null : metadata;
    }

    public String getName()
    {
        return name;
    }

    public Link getNextEpisode()
    {
        return nextEpisode;
    }

    /**
     * Any parse failure, including a null or non-numeric id, yields 0.
     */
    public long getNumericId()
    {
        try
        {
            return Long.parseLong(id);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Builds a web URL from the fixed base, a film or series path segment with the id, and a slug
     * of the name.
     */
    public String getOnlineUrl()
    {
        String url = "https://elisaviihde.fi/";

        boolean isFilm = TYPE_FILM.equals(getType());
        // Episodes and seasons share the series path segment with series.
        boolean isSeries = TYPE_EPISODE.equals(getType()) || TYPE_SEASON.equals(getType()) ||
            TYPE_SERIES.equals(getType());

        if (isFilm)
        {
            url += "elokuvat/" + getId() + "/";
        }
        else if (isSeries)
        {
            url += "sarjat/" + getId() + "/";
        }
        else
        {
            // Any other type, the event type included, gets only the base URL.
            return url;
        }

        String seriesName = null;
        if (isSeries)
        {
            if (null != getSeriesData())
            {
                seriesName = getSeriesData().getSeriesName();
            }
        }

        // Films, and series items without series data or a series name, fall back to the item's
        // own name.
        if (null == seriesName)
        {
            seriesName = getName();
        }
        // The slug keeps only letters of any script, digits and spaces, turns each run of spaces
        // into one hyphen, then lowercases. "Star Wars: Episode IV" becomes
        // "star-wars-episode-iv".
        return url + seriesName.replaceAll("[^\\p{L}0-9 ]", "").replaceAll(" +", "-").toLowerCase();
    }

    public List<String> getOriginalLanguages()
    {
        return originalLanguages;
    }

    public String getOriginalName()
    {
        return originalName;
    }

    @Override
    public String getPinProtectedImageUrl(int verticalSize, int horizontalSize)
    {
        // Same image as the regular list image
        return getImageUrl(verticalSize, horizontalSize);
    }

    public PlayPosition getPlayPosition()
    {
        return playPosition;
    }

    @Override
    public String getPlayerAnalyticsContentId()
    {
        return getId();
    }

    @Override
    public String getPlayerAnalyticsContentName()
    {
        // For example, "Heat (1995)".
        return getName() + " (" + releaseYear + ")";
    }

    @Override
    public String getPlayerAnalyticsSeriesInfo()
    {
        String seriesInfo = null;
        if (null != seriesData)
        {
            // Uses this item's own release year, not the series' year.
            seriesInfo = seriesData.getSeriesName() + " (" + releaseYear + ")";
        }
        return seriesInfo;
    }

    @Override
    public String getPlayerAnalyticsStreamType()
    {
        return "vod";
    }

    /**
     * Returns null when there are no related purchases. Otherwise only the first purchase decides:
     * "est" by default, "rentals" when it has a valid-to date, and its entertainment service, when
     * set, overrides both.
     */
    @Override
    public String getPlayerAnalyticsSubPropertyId()
    {
        String subPropertyId = "";
        String defaultId = "est";
        if (!Utility.isEmpty(relatedPurchases))
        {
            if (relatedPurchases.get(0).getValidToDate() != null)
            {
                defaultId = "rentals";
            }
            if (relatedPurchases.get(0).getEntertainmentService() != null)
            {
                defaultId = relatedPurchases.get(0).getEntertainmentService();
            }
            subPropertyId = defaultId;
        }
        else
        {
            return null;
        }
        return subPropertyId;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantId()
    {
        String videoVariantId = null;
        if (!Utility.isEmpty(relatedPurchases))
        {
            // This is the offer id of the first related purchase only.
            videoVariantId = relatedPurchases.get(0).getOfferId();
        }
        return videoVariantId;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantName()
    {
        String videoVariantName = null;
        if (null != seriesData)
        {
            // For example, series "Show", season 2, episode 5 and name "Lost" give "Show S2E5:
            // Lost".
            videoVariantName =
                seriesData.getSeriesName() + " S" + seriesData.getSeasonNumber() + "E" +
                    seriesData.getEpisodeNumber() + ": " + getName();
        }
        return videoVariantName;
    }

    public WatchableTrailer getPreferredTrailer()
    {
        // Takes the first trailer and passes this watchable to its init. A null or empty list
        // gives null.
        return Utility.isEmpty(trailers) ? null : trailers.get(0).init(this);
    }

    public AsyncResource<List<Purchasable>> getPurchasables()
    {
        return purchasables;
    }

    public List<Purchase> getRelatedPurchases()
    {
        return relatedPurchases;
    }

    public int getReleaseYear()
    {
        return releaseYear;
    }

    public RunningTime getRuntime()
    {
        return runtime;
    }

    public AsyncResource<Watchable> getSeason()
    {
        return season;
    }

    @Override
    public Integer getSeasonNumber()
    {
        return null == seriesData ? null : seriesData.getSeasonNumber();
    }

    /**
     * Ids that parse as an int are normal seasons. Ids such as "2023-5" or "2023-11" (four digits,
     * a dash, then one or two digits) are monthly. Anything else, null included, is unknown.
     */
    public SeasonType getSeasonType()
    {
        if (isNumericId())
        {
            return SeasonType.normal;
        }
        if (id != null && id.matches("\\d{4}-\\d\\d?"))
        {
            return SeasonType.monthly;
        }
        return SeasonType.unknown;
    }

    public AsyncResource<Seasons> getSeasons()
    {
        return seasons;
    }

    public Link getSelf()
    {
        return self;
    }

    public AsyncResource<Watchable> getSeries()
    {
        return series;
    }

    public SeriesData getSeriesData()
    {
        return seriesData;
    }

    public AsyncResource<ViewDefinition> getSeriesView()
    {
        return seriesView;
    }

    @Override
    public String getSourceType()
    {
        return sourceType;
    }

    @Override
    public Long getSvodCategoryId()
    {
        return null;
    }

    public Theme getTheme()
    {
        return theme;
    }

    public String getType()
    {
        return type;
    }

    public UpcomingOfferReleaseDates getUpcomingOfferReleaseDates()
    {
        return offerReleaseDates;
    }

    public Video getVideo()
    {
        return video;
    }

    public AsyncResource<ViewDefinition> getViewDefinition()
    {
        // The film view takes precedence and the series view is the fallback. The result is null
        // if neither is set.
        return null == filmView ? seriesView : filmView;
    }

    @Override
    public boolean hasNextEpisode()
    {
        return null != nextEpisode;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields equals compares, which keeps hash-based collections consistent.
        return Objects.hash(id, type);
    }

    /**
     * Uses Integer.parseInt, so a null id, or one beyond the int range such as "9999999999",
     * counts as non-numeric, although getNumericId still parses the latter as a long.
     */
    public boolean isNumericId()
    {
        try
        {
            Integer.parseInt(id);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPlayPosition(PlayPosition playPosition)
    {
        this.playPosition = playPosition;
    }

    /**
     * Clears the position first, so an id missing from the list leaves it null. With duplicate ids
     * the last match wins, because the loop never breaks.
     */
    public void updatePlayPosition(List<PlayPosition> playPositions)
    {
        playPosition = null;
        for (PlayPosition position : playPositions)
        {
            if (Objects.equals(position.getId(), id))
            {
                playPosition = position;
            }
        }
    }

    @Override
    public void setSvodCategoryId(Long categoryId)
    {
        // Void, not used
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Favourites are offered only for the VOD source type.
     */
    public boolean supportFavouriteButton()
    {
        return SOURCE_TYPE_PRIVIREL_VOD.equals(sourceType);
    }

    /**
     * Sharing is offered for the VOD and program source types only.
     */
    public boolean supportShareButton()
    {
        return SOURCE_TYPE_PRIVIREL_VOD.equals(sourceType) ||
            SOURCE_TYPE_PRIVIREL_PROGRAM.equals(sourceType);
    }

    @Override
    public String toString()
    {
        return "Watchable{" +
            "id=" + id +
            ", type='" + type + '\'' +
            ", name='" + name + '\'' +
            ", originalName='" + originalName + '\'' +
            '}';
    }

    /**
     * Holds a snapshot of the identity fields and also compares sourceType, which equals ignores.
     */
    private static final class ContentComparator implements WatchableContentEqualityComparator
    {
        String id;
        String type;
        String sourceType;

        @Override
        public boolean contentEquals(Watchable item)
        {
            // A null item never matches.
            if (item == null)
            {
                return false;
            }

            return Objects.equals(id, item.id) && Objects.equals(type, item.type) &&
                Objects.equals(sourceType, item.sourceType);
        }
    }

    /**
     * Copies the fields at call time, so a later setId or setType on this watchable does not
     * affect the returned comparator.
     */
    public WatchableContentEqualityComparator getContentEqualityComparator()
    {
        ContentComparator comparator = new ContentComparator();
        comparator.id = id;
        comparator.type = type;
        comparator.sourceType = sourceType;
        return comparator;
    }

    public interface WatchableContentEqualityComparator extends Serializable
    {
        boolean contentEquals(Watchable item);
    }
}
