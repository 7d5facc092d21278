/*
 * HAL resource that wraps a Data object. getWatchables reads the audio book list through it and
 * returns null when no Data is set.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.data.kirja.AudioBook;
import privirel.ng.hal.HalResource;

@HalResource
public final class BlockParams {
    public static final int $stable = 8;

    private Data data;

    public final List<AudioBook> getWatchables() {
        Data data = this.data;
        if (data != null) {
            return data.getWatchables();
        }
        return null;
    }
}
