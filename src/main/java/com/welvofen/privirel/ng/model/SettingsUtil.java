/*
 * Static getters and setters for single preference values kept in the private "settings"
 * SharedPreferences file, which is separate from the "SETTINGS" file used by SettingsManager. Each
 * public method maps to one fixed key and one typed read or write; writes go through apply, so
 * they take effect in memory at once and reach disk in the background. The analytics and
 * bug-report setters also switch the matching Firebase collection on or off.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class SettingsUtil {

    /**
     * Missing keys read as true, so analytics, bug reporting and push notifications count as
     * allowed until the user turns them off.
     */
    private static boolean getBoolean(Context context, String name) {
        return getBoolean(context, name, true);
    }

    private static boolean getBoolean(Context context, String name, boolean defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getBoolean(name, defaultValue);
    }

    private static int getInt(Context context, String name, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getInt(name, defaultValue);
    }

    public static String getLocaleName(Context context) {
        String localeName = getString(context, "locale_name");
        // An unset locale falls back to "fi".
        return localeName == null ? "fi" : localeName;
    }

    private static String getString(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getString(name, null);
    }

    /**
     * The caller supplies the default, which is returned when no theme has been saved.
     */
    public static int getTheme(Context context, int defaultValue) {
        return getInt(context, "theme", defaultValue);
    }

    public static boolean isAnalyticsAllowed(Context context) {
        return getBoolean(context, "analytics");
    }

    public static boolean isBugReportingAllowed(Context context) {
        return getBoolean(context, "bug_report");
    }

    /**
     * Unlike the other flags this one defaults to false, so onboarding counts as pending until
     * setOnboardingCompleted runs; nothing here sets it back.
     */
    public static boolean isOnboardingCompleted(Context context) {
        return getBoolean(context, "onboarding_completed", false);
    }

    public static boolean isPushNotificationsAllowed(Context context) {
        return getBoolean(context, "push_notifications");
    }

    /**
     * Stores the choice, enables or disables Firebase Analytics collection, and passes the inverse
     * to Analytics.optOut, so allowed=true means opt-out false.
     */
    public static void setAnalyticsAllowed(Context context, boolean allowed) {
        setBoolean(context, "analytics", allowed);
        PrivirelApplication.getInstance().getFirebaseAnalytics().setAnalyticsCollectionEnabled(allowed);
        Analytics.optOut(!allowed);
    }

    private static void setBoolean(Context context, String name, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(name, value);
        ed.apply();
    }

    public static void setBugReportingAllowed(Context context, boolean allowed) {
        // Crashlytics collection is switched before the flag is stored.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(allowed);
        setBoolean(context, "bug_report", allowed);
    }

    private static void setInt(Context context, String name, int value) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(name, value);
        ed.apply();
    }

    /**
     * Passing null to putString removes the key, so getLocaleName returns "fi" again.
     */
    public static void setLocaleName(Context context, String localeName) {
        setString(context, "locale_name", localeName);
    }

    public static void setOnboardingCompleted(Context context) {
        setBoolean(context, "onboarding_completed", true);
    }

    public static void setPushNotificationsAllowed(Context context, boolean allowed) {
        setBoolean(context, "push_notifications", allowed);
    }

    private static void setString(Context context, String name, String value) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(name, value);
        ed.apply();
    }

    public static void setTheme(Context context, int value) {
        setInt(context, "theme", value);
    }
}
