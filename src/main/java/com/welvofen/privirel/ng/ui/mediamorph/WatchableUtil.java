package com.welvofen.privirel.ng.ui.mediamorph;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import androidx.activity.result.ActivityResultLauncher;

import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.deeplink.UriToIntentMapper;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Static helpers that build and start WatchableDetailsActivity intents.
 */
public abstract class WatchableUtil {

    /**
     * Common factory to create Intent Activity components to display the details of any watchable e.g., VOD, Event.
     * @param context the present context
     * @return Intent for a new Activity
     */
    private static Intent getWatchableDetailsIntent(Context context, ThemeDefinition themeDefinition) {
        Intent watchableIntent = new Intent(context, WatchableDetailsActivity.class);
        // The launching class name is passed so the details screen knows which activity opened it.
        watchableIntent.putExtra("key_parent_activity", context.getClass().getCanonicalName());

        if (themeDefinition != null) {
            watchableIntent.putExtra("themeDefinition", (Parcelable) themeDefinition);
        }

        return watchableIntent;
    }

    public static void openGroupLink(GroupLink groupLink, Context context, ThemeDefinition theme) {
        // Links with no href or type are silently ignored.
        if (groupLink == null || groupLink.getHref() == null || groupLink.getLinkType() == null) {
            // Ignore this link.
            return;
        }
        switch (groupLink.getLinkType()) {
            case VIEW_LINK:
                openWatchableDetails(groupLink.getHref(), context, theme);
                break;
            case HYPERLINK:
                // HYPERLINK hrefs are parsed as a Uri and routed through the deep-link mapper
                // rather than opened directly.
                UriToIntentMapper mapper = new UriToIntentMapper(context, true);
                mapper.checkUriType(Uri.parse(groupLink.getHref()),false);
                break;
        }
    }
    /**
     * Open the details page of watchable using the supplied view key to render the
     * content
     */
    public static void openWatchableDetails(String viewKey, Context context, ThemeDefinition themeDefinition) {
        // This variant is started with plain startActivity, so no result comes back.
        Intent watchableIntent = getWatchableDetailsIntent(context, themeDefinition);
        watchableIntent.putExtra("view_key", viewKey);
        context.startActivity(watchableIntent);
    }

    public static void openWatchableDetails(Watchable watchable, Container container, Context context, ThemeDefinition themeDefinition) {
        openWatchableDetails(watchable, container, null, context, themeDefinition, false, false, null);
    }

    public static void openWatchableDetails(Watchable watchable, Container container, Context context, ThemeDefinition themeDefinition, ActivityResultLauncher<Intent> activityResultLauncher) {
        openWatchableDetails(watchable, container, null, context, themeDefinition, false, false, activityResultLauncher);
    }

    /**
     * Open the details page of watchable with possible candidate purchases as extra. Will start
     * a new Activity Intent to do so.
     *
     * @param watchable        given watchable
     * @param container        Container where this watchable is located
     * @param purchasable      Optional Purchasable. If present, must match to given Watchable e.g., event id matches
     * @param context          The Activity to launch this with
     * @param themeDefinition  Optional ThemeDefinition to apply to the new present view. It is recommended
     *                         to use same theme from the present view to ensure continuity
     * @param useNewTask       Start with FLAG_ACTIVITY_NEW_TASK. Make it false if you want fin from this Activity
     * @param useSingleTopMode Start with FLAG_ACTIVITY_SINGLE_TOP. So we don't stack multiple instances
     */
    public static void openWatchableDetails(Watchable watchable, Container container, Purchasable purchasable, Context context, ThemeDefinition themeDefinition, boolean useNewTask, boolean useSingleTopMode) {
        openWatchableDetails(watchable, container, purchasable, context, themeDefinition, useNewTask, useSingleTopMode, null);
    }

    /**
     * Open the details page of watchable with possible candidate purchases as extra. Will start
     * a new Activity Intent to do so.
     *
     * @param watchable              given watchable
     * @param container              Container where this watchable is located
     * @param purchasable            Optional Purchasable. If present, must match to given Watchable e.g., event id matches
     * @param context                The Activity to launch this with
     * @param themeDefinition        Optional ThemeDefinition to apply to the new present view. It is recommended
     *                               to use same theme from the present view to ensure continuity
     * @param useNewTask             Start with FLAG_ACTIVITY_NEW_TASK. Make it false if you want fin from this Activity
     * @param useSingleTopMode       Start with FLAG_ACTIVITY_SINGLE_TOP. So we don't stack multiple instances
     * @param activityResultLauncher The activity result launcher to launch this with
     */
    public static void openWatchableDetails(Watchable watchable, Container container, Purchasable purchasable, Context context, ThemeDefinition themeDefinition, boolean useNewTask, boolean useSingleTopMode, ActivityResultLauncher<Intent> activityResultLauncher) {
        Intent watchableIntent = getWatchableDetailsIntent(context, themeDefinition);
        watchableIntent.putExtra("watchable_key", watchable);
        watchableIntent.putExtra("purchasable_key", purchasable);
        watchableIntent.putExtra("container_key", container);

        // setFlags replaces all flags, so only the two optional flags below are ever set.
        int flags = 0;
        if (useNewTask) {
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        if (useSingleTopMode) {
            flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
        }

        watchableIntent.setFlags(flags);

        if (activityResultLauncher != null) {
            activityResultLauncher.launch(watchableIntent);
        } else {
            // Without a launcher, the context must resolve to an Activity; the result arrives with
            // request code 2.
            Activity activity = Utility.getActivity(context);
            activity.startActivityForResult(watchableIntent, 2);
        }
    }
}
