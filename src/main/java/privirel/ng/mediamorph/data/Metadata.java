/*
 * Serializable HAL metadata for a watchable: cover, background and extra images, audio tracks,
 * subtitle languages, keywords, moods, production and series data. Cast, directors and producers
 * are held as PersonListAsyncResource handles and returned through the generic AsyncResource type.
 * The list getters return the stored list objects themselves, so a caller that changes one changes
 * this metadata.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class Metadata implements Serializable {
    /**
     * Kept as the string it was given. Image, by contrast, computes a float ratio from pixel
     * sizes.
     */
    private String aspectRatio;
    private List<AudioTrack> audioTracks;
    private List<Image> backgroundImages;
    /**
     * Declared with the concrete handle type so the field can be filled, while getCast widens it
     * to AsyncResource of Person lists.
     */
    private PersonListAsyncResource cast;
    private List<Image> coverImages;
    private PersonListAsyncResource directors;
    private List<Image> extraImages;
    private List<String> keywords;
    private List<String> moods;
    private PersonListAsyncResource producers;
    private Production production;
    private SeriesData seriesData;
    private List<String> subtitleLanguages;

    public String getAspectRatio() {
        return aspectRatio;
    }

    public List<AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<Image> getBackgroundImages() {
        return backgroundImages;
    }

    public AsyncResource<List<Person>> getCast() {
        return cast;
    }

    public List<Image> getCoverImages() {
        return coverImages;
    }

    public AsyncResource<List<Person>> getDirectors() {
        return directors;
    }

    public List<Image> getExtraImages() {
        return extraImages;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<String> getMoods() {
        return moods;
    }

    public AsyncResource<List<Person>> getProducers() {
        return producers;
    }

    public Production getProduction() {
        return production;
    }

    public SeriesData getSeriesData() {
        return seriesData;
    }

    public List<String> getSubtitleLanguages() {
        return subtitleLanguages;
    }
}
