package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Pair;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.CopyOnWriteArrayList;

import privirel.model.Utility;
import privirel.ng.data.Quota;

/**
 * The QuotaProvider class contains information of the user's storage quota.
 */
public class QuotaProvider {

    private static final String TAG = QuotaProvider.class.getSimpleName();

    private CopyOnWriteArrayList<QuotaListener> listeners;
    private Quota lastQuota;

    /**
     * Interface for a quota listener.
     */
    public interface QuotaListener {
        void quotaUpdated(Quota quota);
    }

    /**
     * QuotaProvider constructor initializes listeners.
     */
    public QuotaProvider() {
        this.listeners = new CopyOnWriteArrayList<>();
        this.lastQuota = null;
    }

    private void onErrorResponse(Throwable error) {
        Utility.Log.v(TAG, "onErrorResponse: %s", error.toString());
    }

    private void onResponse(Quota quota) {
        if (quota != null) {
            FirebaseAnalytics firebaseAnalytics = PrivirelApplication.getInstance().getFirebaseAnalytics();
            // Only a non-null quota updates analytics, but listeners are still notified with null
            // below.
            firebaseAnalytics.setUserProperty("quota_used", Integer.toString(quota.getPercentageUsed()));
            firebaseAnalytics.setUserProperty("quota_left", Integer.toString(quota.getHoursLeft()));
        }

        lastQuota = quota;

        for (QuotaListener listener : listeners) {
            // Listeners are iterated over a copy-on-write snapshot, so adding or removing one
            // during a callback is allowed.
            listener.quotaUpdated(lastQuota);
        }
    }

    /**
     * Adds a listener, which will be notified when the quota is updated.
     * @param listener The to-be-added listener.
     */
    public void addListener(QuotaListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified once per update.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Deletes the users warnings messages.
     * @param context Application context
     */
    public void clearWarnings(Context context) {
        // Removes both note flags, so the 85% and 95% warnings can be shown again.
        SharedPreferences preferences = context.getSharedPreferences("QUOTA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    public Quota getCachedQuota() {
        return lastQuota;
    }

    /**
     * Returns a warning message corresponding to the users current quota.
     * @param context Application context
     * @return Pair [String title, String message]
     */
    public Pair<String, String> getWarningMessage(Context context) {
        // Without quota information there is nothing to warn about.
        if (lastQuota == null) {
            return null;
        }

        // Else it picks a corresponding warning pair for the user.
        Resources res = context.getResources();
        String title = null;
        String message = null;
        int percentage = lastQuota.getPercentageUsed();
        int hoursLeft = lastQuota.getHoursLeft();
        SharedPreferences preferences = context.getSharedPreferences("QUOTA", Context.MODE_PRIVATE);

        boolean firstNoteShown;
        boolean secondNoteShown = preferences.getBoolean("QUOTA_SECOND_NOTE", false);
        // Having shown the 95% note implies the 85% note is treated as shown, so the 85% warning
        // is never shown after the 95% one.
        if (secondNoteShown) {
            firstNoteShown = true;
        }
        else {
            firstNoteShown = preferences.getBoolean("QUOTA_FIRST_NOTE", false);
        }
        SharedPreferences.Editor editor = preferences.edit();

        // Quota is full: show the "quota is full" notification.
        if (percentage >= 100) {
            title = res.getString(R.string.quota_full_alert_title);
            message = res.getString(R.string.quota_full_alert_message);
            editor.putBoolean("QUOTA_FIRST_NOTE", true);
            editor.putBoolean("QUOTA_SECOND_NOTE", true);
        }

        // Show the "you have only 5% quota left" notification
        else if (percentage >= 95 && !secondNoteShown) {
            title = res.getString(R.string.quota_high_alert_title);
            message = String.format(PrivirelApplication.getLocale(), res.getString(R.string.quota_high_alert_message), hoursLeft);
            editor.putBoolean("QUOTA_SECOND_NOTE", true);
        }

        // Show the "you have only 15% quota left" notification
        else if (percentage >= 85 && !firstNoteShown) {
            title = res.getString(R.string.quota_high_alert_title);
            message = String.format(PrivirelApplication.getLocale(), res.getString(R.string.quota_high_alert_message), hoursLeft);
            editor.putBoolean("QUOTA_FIRST_NOTE", true);
        }

        // Quota usage is at most 80% so we delete the old information
        else if (percentage <= 80){
            editor.clear();
        }

        editor.commit();

        // Null means no warning should be shown now.
        if (title != null && message != null) {
            return Pair.create(title, message);
        }
        return null;
    }

    /**
     * Removes a listener.
     * @param listener The to-be-removed listener.
     */
    public void removeListener(QuotaListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends a request to REST Api.
     * Quota usage information is updated once successful.
     */
    public void updateQuota() {
        PrivirelApplication.getInstance().getRestAPI().getQuota().subscribe(
                this::onResponse,
                this::onErrorResponse);
    }
}
