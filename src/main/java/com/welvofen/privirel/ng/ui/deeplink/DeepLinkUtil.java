package com.welvofen.privirel.ng.ui.deeplink;

import android.content.Context;
import android.net.Uri;

import com.welvofen.privirel.R;

import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableTvProgram;

abstract public class DeepLinkUtil {

    /**
     * The link is built from the event's link name and id through the string resource format.
     */
    public static String getWatchableEventShareLink(Context context, WatchableEvent watchable) {
        return context.getString(R.string.WATCHABLE_EVENT_SHARE_URL_BASE,
                watchable.getNameForLink(),
                watchable.getId());
    }

    /**
     * Returns null when the item does not support sharing or is an EPG series or season.
     */
    public static String getWatchableShareLink(Context context, Watchable watchable) {
        if (!watchable.supportShareButton()) {
            return null;
        }

        // define page link
        String urlRoot;
        if (watchable instanceof WatchableTvProgram &&  // EPG program?
                !"series".equals(watchable.getType()) &&  // but also not a series or a season
                !"season".equals(watchable.getType())) {
            urlRoot = "ohjelmaopas/ohjelma";
        } else {
            // EPG series or season cannot be shared
            if (watchable instanceof WatchableTvProgram) {
                return null;
            }

            // define page link
            if ("film".equals(watchable.getType())) {
                urlRoot = "elokuvat";
            } else {
                urlRoot = "sarjat";
            }
        }

        // EPG programs are shared without a name
        String programName = (watchable instanceof WatchableTvProgram) ? "" : watchable.getContentName();
        if (programName != null) {
            // replace spaces with dashes and encode the name
            programName = Uri.encode(programName.replace(" ", "-"));
        } else {
            programName = urlRoot;
        }

        return context.getString(R.string.WATCHABLE_SHARE_URL_BASE, urlRoot, watchable.getContentId(), programName);
    }

}
