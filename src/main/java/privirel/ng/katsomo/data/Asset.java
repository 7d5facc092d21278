/*
 * Models one on-demand or live video asset as a bean that fulfils the VodContent contract and can
 * be passed between Android components as a Parcel. The SerializedName annotations tie two fields
 * to JSON keys for Gson, and the setters let other code fill the object by hand. Several
 * VodContent methods derive their answers from the stored fields: the displayed title, genres,
 * image URLs, playability and the validity window. Others return fixed answers. writeToParcel and
 * the Parcel constructor must stay in step field by field, because a Parcel carries no names, only
 * positions.
 */
package privirel.ng.katsomo.data;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ng.ui.vod.VodUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privirel.ng.data.Genre;
import privirel.ng.data.NamedItem;
import privirel.ng.data.VodContent;

public class Asset implements VodContent, Parcelable {
    private long id;

    private long categoryId;
    
    private long mainCategoryId;
    
    private String description;
    
    private boolean drmProtected;
    
    /**
     * Image sets used by getImageUrl and hasProperKeyArt; while this is null no image URL is
     * produced.
     */
    private Images images;
    
    private String playbackUrl;
    
    private long channelAssetId;
    
    private List<String> adTags;
    
    private boolean adBreaksScripted;
    
    private List<Integer> adBreaks;
    
    /**
     * Length in seconds as exposed by getDurationInSeconds; getLength divides it by 60.
     */
    private int duration;
    
    private int creditlessDuration;
    
    private String humanDuration;
    
    /**
     * Also read and written through getValidTo and setValidTo, so both accessor pairs share this
     * one value.
     */
    private Date expireDate;
    
    /**
     * Reaches callers through getTitle only while subtitle is null.
     */
    private String title;
    
    private String subtitle;
    
    private List<String> genres;
    
    private List<GenrePath> genrePaths;
    
    private int season;
    
    private int episode;
    
    private String productCode;
    
    private Date liveBroadcastTime;
    
    /**
     * Checked together with live by isPlayable and getValidFrom; liveBroadcastTime is not
     * consulted by either.
     */
    private Date epgLiveBroadcastTime;
    
    private List<ProductGroup> productGroups;
    
    private float onDemandTimeBegin;
    
    private float onDemandTimeEnd;
    
    private String hashTag;
    
    private int productionYear;
    
    private String productionCountryCodes;
    
    private String productionCountries;
    
    private String actors;
    
    private String director;
    
    /**
     * Returned as the VodContent age limit by getAgeLimit.
     */
    private String parentalRating;
    
    private List<String> parentalReasons;
    
    private long relatedTo;
    
    private boolean live;
    
    private boolean isChildren;
    
    private boolean hasRelated;
    
    private String audioLanguage;
    
    private int views;
    
    private Date createTime;
    
    private String imdbId;
    
    private boolean resumable;
    
    private List<String> subtitleLanguages;
    
    private List<Subtitle> subtitles;
    
    /**
     * Java names can't begin with a digit, so the annotation binds the JSON key 50fps to this
     * field; the 25fps field below works the same way.
     */
    @SerializedName("50fps")
    private int fps50AssetId;
    
    @SerializedName("25fps")
    private int fps25AssetId;
    
    /**
     * Parcelled by ordinal, so its value depends on the declaration order in Type.
     */
    private Type type;
    
    private String origin;
    
    private String epgUrl;
    
    @Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public long getMainCategoryId() {
		return mainCategoryId;
	}

	public void setMainCategoryId(long mainCategoryId) {
		this.mainCategoryId = mainCategoryId;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDrmProtected() {
		return drmProtected;
	}

	public void setDrmProtected(boolean drmProtected) {
		this.drmProtected = drmProtected;
	}

	public Images getImages() {
		return images;
	}

	public void setImages(Images images) {
		this.images = images;
	}

	public String getPlaybackUrl() {
		return playbackUrl;
	}

	public void setPlaybackUrl(String playbackUrl) {
		this.playbackUrl = playbackUrl;
	}

	public long getChannelAssetId() {
		return channelAssetId;
	}

	public void setChannelAssetId(long channelAssetId) {
		this.channelAssetId = channelAssetId;
	}

	public List<String> getAdTags() {
		return adTags;
	}

	public void setAdTags(List<String> adTags) {
		this.adTags = adTags;
	}

	public boolean isAdBreaksScripted() {
		return adBreaksScripted;
	}

	public void setAdBreaksScripted(boolean adBreaksScripted) {
		this.adBreaksScripted = adBreaksScripted;
	}

	public List<Integer> getAdBreaks() {
		return adBreaks;
	}

	public void setAdBreaks(List<Integer> adBreaks) {
		this.adBreaks = adBreaks;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getCreditlessDuration() {
		return creditlessDuration;
	}

	public void setCreditlessDuration(int creditlessDuration) {
		this.creditlessDuration = creditlessDuration;
	}

	public String getHumanDuration() {
		return humanDuration;
	}

	public void setHumanDuration(String humanDuration) {
		this.humanDuration = humanDuration;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	@Override
	public String getTitle() {
		// Prefers subtitle: with title Show and subtitle Part 2 this returns Part 2, and title
		// comes back only when subtitle is null. No getter returns title alone once a subtitle is
		// set.
		return (subtitle == null ? title : subtitle);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	@Override
	public List<Genre> getGenres() {
		// A null genre list yields a fresh empty list rather than null, so callers can iterate
		// without checks.
		if (this.genres == null)
			return new ArrayList<Genre>();
		// Builds a new list on each call, so changes to the result never reach the stored strings;
		// every Genre gets id 0 because only names are stored.
		final List<Genre> result = new ArrayList<Genre>(this.genres.size());
		for (final String genre : this.genres)
			result.add(new Genre(0, genre));
		return result;
	}

	public void setGenres(List<String> genres) {
		this.genres = genres;
	}
	
	public List<GenrePath> getGenrePaths() {
		return genrePaths;
	}
	
	public void setGenrePaths(List<GenrePath> genrePaths) {
		this.genrePaths = genrePaths;
	}

	@Override
	public int getSeason() {
		return season;
	}

	public void setSeason(int season) {
		this.season = season;
	}

	@Override
	public int getEpisode() {
		return episode;
	}

	public void setEpisode(int episode) {
		this.episode = episode;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public Date getLiveBroadcastTime() {
		return liveBroadcastTime;
	}

	public void setLiveBroadcastTime(Date liveBroadcastTime) {
		this.liveBroadcastTime = liveBroadcastTime;
	}

	public Date getEpgLiveBroadcastTime() {
		return epgLiveBroadcastTime;
	}

	public void setEpgLiveBroadcastTime(Date epgLiveBroadcastTime) {
		this.epgLiveBroadcastTime = epgLiveBroadcastTime;
	}

	public List<ProductGroup> getProductGroups() {
		return productGroups;
	}

	public void setProductGroups(List<ProductGroup> productGroups) {
		this.productGroups = productGroups;
	}

	public float getOnDemandTimeBegin() {
		return onDemandTimeBegin;
	}

	public void setOnDemandTimeBegin(float onDemandTimeBegin) {
		this.onDemandTimeBegin = onDemandTimeBegin;
	}

	public float getOnDemandTimeEnd() {
		return onDemandTimeEnd;
	}

	public void setOnDemandTimeEnd(float onDemandTimeEnd) {
		this.onDemandTimeEnd = onDemandTimeEnd;
	}

	public String getHashTag() {
		return hashTag;
	}

	public void setHashTag(String hashTag) {
		this.hashTag = hashTag;
	}

	public int getProductionYear() {
		return productionYear;
	}

	public void setProductionYear(int productionYear) {
		this.productionYear = productionYear;
	}

	public String getProductionCountryCodes() {
		return productionCountryCodes;
	}

	public void setProductionCountryCodes(String productionCountryCodes) {
		this.productionCountryCodes = productionCountryCodes;
	}

	public String getProductionCountries() {
		return productionCountries;
	}

	public void setProductionCountries(String productionCountries) {
		this.productionCountries = productionCountries;
	}

	public String getActors() {
		return actors;
	}

	public void setActors(String actors) {
		this.actors = actors;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getParentalRating() {
		return parentalRating;
	}

	public void setParentalRating(String parentalRating) {
		this.parentalRating = parentalRating;
	}

	public List<String> getParentalReasons() {
		return parentalReasons;
	}

	public void setParentalReasons(List<String> parentalReasons) {
		this.parentalReasons = parentalReasons;
	}

	public long getRelatedTo() {
		return relatedTo;
	}

	public void setRelatedTo(long relatedTo) {
		this.relatedTo = relatedTo;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public boolean isChildren() {
		return isChildren;
	}

	public void setChildren(boolean children) {
		isChildren = children;
	}

	public boolean isHasRelated() {
		return hasRelated;
	}

	public void setHasRelated(boolean hasRelated) {
		this.hasRelated = hasRelated;
	}

	public String getAudioLanguage() {
		return audioLanguage;
	}

	public void setAudioLanguage(String audioLanguage) {
		this.audioLanguage = audioLanguage;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getImdbId() {
		return imdbId;
	}

	public void setImdbId(String imdbId) {
		this.imdbId = imdbId;
	}

	public boolean isResumable() {
		return resumable;
	}

	public void setResumable(boolean resumable) {
		this.resumable = resumable;
	}

	public List<String> getSubtitleLanguages() {
		return subtitleLanguages;
	}

	public void setSubtitleLanguages(List<String> subtitleLanguages) {
		this.subtitleLanguages = subtitleLanguages;
	}

	public List<Subtitle> getSubtitles() {
		return subtitles;
	}

	public void setSubtitles(List<Subtitle> subtitles) {
		this.subtitles = subtitles;
	}

	public int getFps50AssetId() {
		return fps50AssetId;
	}

	public void setFps50AssetId(int fps50AssetId) {
		this.fps50AssetId = fps50AssetId;
	}

	public int getFps25AssetId() {
		return fps25AssetId;
	}

	public void setFps25AssetId(int fps25AssetId) {
		this.fps25AssetId = fps25AssetId;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getEpgUrl() {
		return epgUrl;
	}

	public void setEpgUrl(String epgUrl) {
		this.epgUrl = epgUrl;
	}

	@Override
	public String getImageUrl(int width, int height) {
		// Returns null when images is absent or Images.getImage finds nothing; otherwise it
		// returns the URL of the image whose width is closest to the request, after the width and
		// height have chosen the orientation list.
		final String result = null;
		if (this.images != null) {
			final Image image = this.images.getImage(width, height);
			if (image != null)
				return image.getUrl();
		}
		return result;
	}
	
	@Override
	public String getKeyArtUrl(int width, int maxWidth) {
		// maxWidth plays no part here. The height comes from VodUtil for a landscape cover of the
		// given width, and Images.getImage then picks its list by comparing that height with
		// width.
		return this.getImageUrl(width, VodUtil.getHeightFromWidth(CoverOrientation.Landscape, width));
	}
	
	/**
	 * Fixed answers follow for rating, favourite and sharing: no star rating, never a favourite,
	 * no share support and a null share intent.
	 */
	@Override
	public Float getStarRating() {
		return null;
	}
	
	@Override
	public boolean isFavorite() {
		return false;
	}

	@Override
	public boolean isShareSupported() {
		return false;
	}
	
	@Override
	public Intent getShareIntent(Context context, String url) {
		return null;
	}

	/**
	 * Always reported as purchased and as premium, and setPurchased below discards its argument,
	 * so both stay true.
	 */
	@Override
	public boolean isPurchased() {
		return true;
	}
	
	@Override
	public boolean isPremiumContent() {
		return true;
	}

	@Override
	public boolean hasProperKeyArt() {
		// True whenever an Images object exists, even if both of its lists are empty; in that case
		// getImageUrl still returns null.
		return this.images != null;
	}
	
	@Override
	public boolean isPlayable() {
		// The clock is read on each call, so the same asset turns playable once its EPG start
		// passes. Non-live assets, and live ones without an EPG time, are always playable.
		// Example: a live asset with an EPG start of 20:00 gives false at 19:59 and true at 20:00.
		final Date now = new Date();
		// Live assets are not playable before their EPG broadcast start
		return !(this.live && this.epgLiveBroadcastTime != null && now.before(this.epgLiveBroadcastTime));
	}
	
	@Override
	public int getLength() {
		// Whole minutes by integer division: a 150 second asset reports 2, and anything under 60
		// seconds reports 0.
		return this.getDurationInSeconds() / 60;
	}
	
	@Override
	public int getDurationInSeconds() {
		return this.duration;
	}
	
	@Override
	public int getYear() {
		return this.productionYear;
	}
	
	@Override
	public Date getValidFrom() {
		// A start of validity exists only for live assets with an EPG time, the same condition
		// isPlayable uses; otherwise this returns null.
		return this.live && this.epgLiveBroadcastTime != null ? this.epgLiveBroadcastTime : null;
	}

	@Override
	public Date getValidTo() {
		return this.expireDate;
	}

	/**
	 * getCategories and getContentRating return null rather than empty lists.
	 */
	@Override
	public List<? extends NamedItem> getCategories() {
		return null;
	}

	@Override
	public String getAgeLimit() {
		return this.parentalRating;
	}

	@Override
	public ArrayList<String> getContentRating() {
		return null;
	}

	@Override
	public void setValidTo(final Date validTo) {
		// Writes expireDate, the field behind setExpireDate, so both getExpireDate and getValidTo
		// see the change.
		this.expireDate = validTo;
	}

	@Override
	public void setPurchased(final boolean purchased) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the wire format: the Parcel constructor must read each value back in
		// exactly this position, so add or remove fields in both places together.
		dest.writeLong(this.id);
		dest.writeLong(this.categoryId);
		dest.writeLong(this.mainCategoryId);
		dest.writeString(this.description);
		// Booleans go out as one byte, 1 for true and 0 for false; the reader treats any non-zero
		// byte as true.
		dest.writeByte(this.drmProtected ? (byte) 1 : (byte) 0);
		// Images is nested through its own CREATOR, which the reader finds through the Images
		// class loader.
		dest.writeParcelable(this.images, flags);
		dest.writeString(this.playbackUrl);
		dest.writeLong(this.channelAssetId);
		dest.writeStringList(this.adTags);
		dest.writeByte(this.adBreaksScripted ? (byte) 1 : (byte) 0);
		dest.writeList(this.adBreaks);
		dest.writeInt(this.duration);
		dest.writeInt(this.creditlessDuration);
		dest.writeString(this.humanDuration);
		// Dates travel as epoch milliseconds, with -1 meaning null; the two broadcast times and
		// createTime use the same encoding.
		dest.writeLong(this.expireDate != null ? this.expireDate.getTime() : -1);
		dest.writeString(this.title);
		dest.writeString(this.subtitle);
		dest.writeStringList(this.genres);
		dest.writeList(this.genrePaths);
		dest.writeInt(this.season);
		dest.writeInt(this.episode);
		dest.writeString(this.productCode);
		dest.writeLong(this.liveBroadcastTime != null ? this.liveBroadcastTime.getTime() : -1);
		dest.writeLong(this.epgLiveBroadcastTime != null ? this.epgLiveBroadcastTime.getTime() : -1);
		dest.writeList(this.productGroups);
		dest.writeFloat(this.onDemandTimeBegin);
		dest.writeFloat(this.onDemandTimeEnd);
		dest.writeString(this.hashTag);
		dest.writeInt(this.productionYear);
		dest.writeString(this.productionCountryCodes);
		dest.writeString(this.productionCountries);
		dest.writeString(this.actors);
		dest.writeString(this.director);
		dest.writeString(this.parentalRating);
		dest.writeStringList(this.parentalReasons);
		dest.writeLong(this.relatedTo);
		dest.writeByte(this.live ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isChildren ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hasRelated ? (byte) 1 : (byte) 0);
		dest.writeString(this.audioLanguage);
		dest.writeInt(this.views);
		dest.writeLong(this.createTime != null ? this.createTime.getTime() : -1);
		dest.writeString(this.imdbId);
		dest.writeByte(this.resumable ? (byte) 1 : (byte) 0);
		dest.writeStringList(this.subtitleLanguages);
		dest.writeList(this.subtitles);
		dest.writeInt(this.fps50AssetId);
		dest.writeInt(this.fps25AssetId);
		// A null type is sent as -1, otherwise its ordinal, so reordering or inserting constants
		// in Type changes what an already written parcel decodes to.
		dest.writeInt(this.type == null ? -1 : this.type.ordinal());
		dest.writeString(this.origin);
		dest.writeString(this.epgUrl);
	}

	/**
	 * Leaves every field at its default so the values can be filled in through the setters.
	 */
	public Asset() {
	}

	/**
	 * Mirrors writeToParcel step by step; reading one value out of order shifts every later field.
	 */
	protected Asset(Parcel in) {
		this.id = in.readLong();
		this.categoryId = in.readLong();
		this.mainCategoryId = in.readLong();
		this.description = in.readString();
		this.drmProtected = in.readByte() != 0;
		this.images = in.readParcelable(Images.class.getClassLoader());
		this.playbackUrl = in.readString();
		this.channelAssetId = in.readLong();
		this.adTags = in.createStringArrayList();
		this.adBreaksScripted = in.readByte() != 0;
		// Lists read with readList are handed a fresh ArrayList first, so they come back non-null;
		// the string lists are built by createStringArrayList instead.
		this.adBreaks = new ArrayList<Integer>();
		in.readList(this.adBreaks, Integer.class.getClassLoader());
		this.duration = in.readInt();
		this.creditlessDuration = in.readInt();
		this.humanDuration = in.readString();
		long tmpExpireDate = in.readLong();
		// -1 restores null, undoing the writer's date encoding.
		this.expireDate = tmpExpireDate == -1 ? null : new Date(tmpExpireDate);
		this.title = in.readString();
		this.subtitle = in.readString();
		this.genres = in.createStringArrayList();
		this.genrePaths = new ArrayList<GenrePath>();
		in.readList(this.genrePaths, GenrePath.class.getClassLoader());
		this.season = in.readInt();
		this.episode = in.readInt();
		this.productCode = in.readString();
		long tmpLiveBroadcastTime = in.readLong();
		this.liveBroadcastTime = tmpLiveBroadcastTime == -1 ? null : new Date(tmpLiveBroadcastTime);
		long tmpEpgLiveBroadcastTime = in.readLong();
		this.epgLiveBroadcastTime = tmpEpgLiveBroadcastTime == -1 ? null : new Date(tmpEpgLiveBroadcastTime);
		this.productGroups = new ArrayList<ProductGroup>();
		in.readList(this.productGroups, ProductGroup.class.getClassLoader());
		this.onDemandTimeBegin = in.readFloat();
		this.onDemandTimeEnd = in.readFloat();
		this.hashTag = in.readString();
		this.productionYear = in.readInt();
		this.productionCountryCodes = in.readString();
		this.productionCountries = in.readString();
		this.actors = in.readString();
		this.director = in.readString();
		this.parentalRating = in.readString();
		this.parentalReasons = in.createStringArrayList();
		this.relatedTo = in.readLong();
		this.live = in.readByte() != 0;
		this.isChildren = in.readByte() != 0;
		this.hasRelated = in.readByte() != 0;
		this.audioLanguage = in.readString();
		this.views = in.readInt();
		long tmpCreateTime = in.readLong();
		this.createTime = tmpCreateTime == -1 ? null : new Date(tmpCreateTime);
		this.imdbId = in.readString();
		this.resumable = in.readByte() != 0;
		this.subtitleLanguages = in.createStringArrayList();
		this.subtitles = new ArrayList<Subtitle>();
		in.readList(this.subtitles, Subtitle.class.getClassLoader());
		this.fps50AssetId = in.readInt();
		this.fps25AssetId = in.readInt();
		int tmpType = in.readInt();
		// Indexes Type.values() by the written ordinal, which works only while writer and reader
		// share the same Type declaration order.
		this.type = tmpType == -1 ? null : Type.values()[tmpType];
		this.origin = in.readString();
		this.epgUrl = in.readString();
	}

	/**
	 * Android uses this static CREATOR to rebuild Asset instances and arrays from a Parcel; the
	 * Parcelable contract requires this field name.
	 */
	public static final Creator<Asset> CREATOR = new Creator<Asset>() {
		@Override
		public Asset createFromParcel(Parcel source) {
			return new Asset(source);
		}

		@Override
		public Asset[] newArray(int size) {
			return new Asset[size];
		}
	};
}
