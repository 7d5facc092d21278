package com.welvofen.privirel.ng.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens other apps, falling back to their Play Store page when they are not installed.
 */
public abstract class StoreUtil {

    /**
     * Opens the Play Store page of this app.
     */
    public static void openStore(Context context) {
        openStore(context, context.getPackageName());
    }

    private static void openStore(Context context, String packageName) {
        // The market scheme is handled by an installed store app; without one, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed because context may be a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app: the store page opens in a browser.
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }

    public static void openAppOrStore(Context context, String packageName) {
        // Null when the package is not installed or has no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } else {
            openStore(context, packageName);
        }
    }

    /**
     * Opens the url in the given app; without the app installed its store page opens instead.
     */
    public static void openCustomUrl(String url, String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Restricts the url to that app, so an installed app that cannot handle it also leads to
        // the store page.
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openStore(context, packageName);
        }
    }
}
