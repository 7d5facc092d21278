package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import privirel.ng.data.kirja.AudioBook;
import privirel.ng.hal.HalResource;

/**
 * Block of type "viewCodeBlock": the app builds its content itself, chosen by the code
 * identifier (for example "news", "liveNow", "nps", "newestRecordings" or
 * "stripe-audiobooks-general"). Audio book blocks bring their books in the params.
 */
@HalResource
public class ViewCodeBlock extends Block {
    private String codeIdentifier;
    /**
     * Reads "name", or "title" when the data uses that key instead.
     */
    @SerializedName(value = "name", alternate = {"title"})
    private String name;
    /**
     * May be null. getWatchables guards against that.
     */
    private BlockParams params;

    public String getCodeIdentifier() {
        return codeIdentifier;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty, never null, when the block carries no books: AudioSectionAdapter takes the list as a
     * non-null Kotlin parameter.
     */
    public List<AudioBook> getWatchables() {
        List<AudioBook> watchables = params != null ? params.getWatchables() : null;
        return watchables != null ? watchables : Collections.emptyList();
    }
}
