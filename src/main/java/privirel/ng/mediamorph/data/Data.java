/*
 * HAL resource that holds a list of audio books under the name watchables; BlockParams reads it
 * through getWatchables.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.data.kirja.AudioBook;
import privirel.ng.hal.HalResource;

@HalResource
public final class Data {
    public static final int $stable = 8;

    private List<AudioBook> watchables;

    public final List<AudioBook> getWatchables() {
        return watchables;
    }
}
