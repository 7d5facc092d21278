/*
 * Logs content-engagement actions such as favourites, recording rules, clicks, deletions and
 * playback start to Firebase Analytics. Every method assembles a Bundle in the same order: an
 * optional screen_name, then the action's own string fields, then userSettings, container and
 * content through the shared put extensions. It hands that Bundle to logEvent under one literal
 * event name. No state is kept between calls beyond the injected FirebaseAnalytics instance.
 */
package com.welvofen.privirel.analytics.events

import android.os.Bundle
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.analytics.data.PrivirelContainer
import com.welvofen.privirel.analytics.data.PrivirelContent
import com.welvofen.privirel.analytics.data.put
import com.google.firebase.analytics.FirebaseAnalytics

class Engagement(private val firebaseAnalytics: FirebaseAnalytics) {

    fun logContentEngagementAddFavorite(
        screenName: String?,
        container: PrivirelContainer?,
        content: PrivirelContent?,
        interactionMethod: String?
    ) {
        val params = Bundle().apply {
            // screen_name is added only when non-null, whereas the string fields written after it
            // are stored unconditionally.
            screenName?.let { putString("screen_name", it) }
            // Bundle.putString accepts null, so a null interactionMethod still creates the
            // interaction_method key with a null value.
            putString("interaction_method", interactionMethod)
            // userSettings is read from PrivirelAnalytics each time the method runs, so a change
            // to it shows up only in events logged after that change.
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        // The event is recorded under this literal string, so renaming the method leaves the name
        // seen in analytics reports unchanged.
        firebaseAnalytics.logEvent("content_engagement_add_favourite", params)
    }

    fun logContentEngagementAddRecordingRule(
        screenName: String?,
        container: PrivirelContainer?,
        content: PrivirelContent?,
        interactionMethod: String?,
        elementType: String?
    ) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("element_type", elementType)
            putString("interaction_method", interactionMethod)
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("content_engagement_add_recording_rule", params)
    }

    /**
     * Unlike logContentEngagementAddRecordingRule, elementType is non-null here, so callers must
     * resolve it before logging a cancellation.
     */
    fun logContentEngagementCancelRecordingRule(
        screenName: String?,
        container: PrivirelContainer?,
        content: PrivirelContent?,
        interactionMethod: String?,
        elementType: String
    ) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("element_type", elementType)
            putString("interaction_method", interactionMethod)
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("content_engagement_cancel_recording_rule", params)
    }

    fun logContentEngagementClick(
        screenName: String?,
        container: PrivirelContainer?,
        content: PrivirelContent?,
        elementType: String?
    ) {
        // Click events carry element_type but no interaction_method; every other method in this
        // class writes interaction_method.
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("element_type", elementType)
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("content_engagement_click", params)
    }

    fun logContentEngagementDeleteRecording(
        screenName: String?,
        container: PrivirelContainer?,
        content: PrivirelContent?,
        interactionMethod: String?
    ) {
        // Deletion, favourite removal and playback start build the same parameter set as adding a
        // favourite; only the event name passed to logEvent differs.
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("interaction_method", interactionMethod)
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("content_engagement_delete_recording", params)
    }

    fun logContentEngagementRemoveFavorite(
        screenName: String?,
        container: PrivirelContainer?,
        content: PrivirelContent?,
        interactionMethod: String?
    ) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("interaction_method", interactionMethod)
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("content_engagement_remove_favourite", params)
    }

    fun logContentEngagementStartPlayback(
        screenName: String?,
        container: PrivirelContainer?,
        content: PrivirelContent?,
        interactionMethod: String?
    ) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("interaction_method", interactionMethod)
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("content_engagement_start_playback", params)
    }
}
