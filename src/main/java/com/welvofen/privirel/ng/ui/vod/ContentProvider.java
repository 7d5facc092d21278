/*
 * An asynchronous paging source: getContent asks for `amount` items starting at index `from` and
 * returns them through the listener.
 */
package com.welvofen.privirel.ng.ui.vod;

import java.util.List;

import privirel.ng.data.Content;

public interface ContentProvider {
    public interface ContentListener {
        public void contentReceived(List<? extends Content> newContentList);
    }

    public void getContent(int from, int amount, final ContentListener contentListener);
}
