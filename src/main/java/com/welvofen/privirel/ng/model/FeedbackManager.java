/*
 * Decides when to show a feedback prompt by combining launch counts and timestamps stored in the
 * "feedback" SharedPreferences file, remote-config thresholds and an in-memory session-success
 * flag. init, and any shouldShowFeedbackPrompt call, seed the preferences through reset when no
 * "session_count" is stored. Calling reset later restarts the session and day counters.
 * setSessionSuccessful posts a SessionSuccessfulEvent on the default EventBus only when the flag
 * actually changes.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;

import org.greenrobot.eventbus.EventBus;

public class FeedbackManager {

    private Context context;
    private boolean sessionSuccessful = false;

    public FeedbackManager(Context context) {
        this.context = context;
    }

    /**
     * Whole days since the last reset. A missing timestamp defaults to now, so it counts as 0
     * days. The int divisor 86,400,000 fits in an int and does not overflow.
     */
    private int getDaysSinceLastFeedbackPrompt(SharedPreferences sharedPreferences) {
        long last = sharedPreferences.getLong("prompt_displayed_timestamp", System.currentTimeMillis());
        return (int) ((System.currentTimeMillis() - last) / (1000 * 60 * 60 * 24));
    }

    /**
     * With no stored timestamp the default 0 gives the days since the epoch, a very large number,
     * so a user who never sent feedback passes this threshold.
     */
    private int getDaysSinceUserSentFeedback(SharedPreferences sharedPreferences) {
        long last = sharedPreferences.getLong("user_sent_feedback_timestamp", 0L);
        return (int) ((System.currentTimeMillis() - last) / (1000L * 60 * 60 * 24));
    }

    /**
     * Launches since the last reset: a stored 10 and a current launch count of 15 give 5. A
     * missing entry defaults to the current count and gives 0.
     */
    private long getSessionsSinceLastFeedbackPrompt(SharedPreferences sharedPreferences) {
        int launchCount = AnalyticsHelpers.getLaunchCount(this.context);
        return launchCount - sharedPreferences.getInt("session_count", launchCount);
    }

    public void init() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);

        if (!sharedPreferences.contains("session_count")) {
            reset();
        }
    }

    public boolean isSessionSuccessful() {
        return sessionSuccessful;
    }

    public void reset() {
        reset(false);
    }

    public void reset(boolean userSentFeedback) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);

        // The -1 default makes the first reset store a display count of 0.
        int promptDisplayCount = sharedPreferences.getInt("prompt_display_count", -1);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        long now = System.currentTimeMillis();
        editor.putLong("prompt_displayed_timestamp", now);
        editor.putInt("session_count", AnalyticsHelpers.getLaunchCount(context));

        editor.putInt("prompt_display_count", promptDisplayCount + 1);

        if (userSentFeedback) {
            editor.putLong("user_sent_feedback_timestamp", now);
        }

        editor.apply();
    }

    public void setSessionSuccessful(boolean sessionSuccessful) {
        // Repeated calls with the same value post nothing.
        if (this.sessionSuccessful != sessionSuccessful) {
            this.sessionSuccessful = sessionSuccessful;

            EventBus eventBus = EventBus.getDefault();

            eventBus.post(new SessionSuccessfulEvent(sessionSuccessful));
        }
    }

    public boolean shouldShowFeedbackPrompt() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);

        if (!sharedPreferences.contains("session_count")) {
            reset();
        }

        RemoteConfig remoteConfig = RemoteConfig.getInstance();

        // All four conditions must hold. With a minimum of 5 sessions, 5 launches since the last
        // reset pass but 4 do not.
        boolean gtNumberOfSessions = getSessionsSinceLastFeedbackPrompt(sharedPreferences) >= remoteConfig.getLong("min_sessions_between_feedback_prompt");

        boolean gtDaysBetweenFeedback = getDaysSinceLastFeedbackPrompt(sharedPreferences) >= remoteConfig.getLong("min_days_between_feedback_prompt");

        boolean gtDaysSinceFeedback = getDaysSinceUserSentFeedback(sharedPreferences) >= remoteConfig.getLong("min_days_between_feedback_prompt_for_user_who_responded");

        boolean clSessionSuccessful = isSessionSuccessful();

        if (clSessionSuccessful && gtNumberOfSessions && gtDaysBetweenFeedback && gtDaysSinceFeedback) {
            return true;
        }

        return false;
    }

    public static class SessionSuccessfulEvent {
        final boolean sessionSuccessful;

        private SessionSuccessfulEvent(boolean sessionSuccessful) {
            this.sessionSuccessful = sessionSuccessful;
        }
    }
}
