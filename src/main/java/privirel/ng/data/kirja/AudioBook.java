/*
 * Watchable subtype that reports itself as BOOK content and uses the fixed source type string
 * "kirja-audiobook".
 */
package privirel.ng.data.kirja;

import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.Watchable;

public final class AudioBook extends Watchable {

    @Override
    public Playable.ContentType getContentType() {
        return Playable.ContentType.BOOK;
    }

    @Override
    public String getSourceType() {
        return "kirja-audiobook";
    }
}
