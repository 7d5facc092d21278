/*
 * Reports video playback milestones to Firebase Analytics: start, progress, end and channel
 * change. Each method writes the video's provider, title, type and optional URL, then the timing
 * fields through this class's Bundle.put(currentTime, duration, percent) overload. After that it
 * adds user settings and content through the shared put extensions. Only the channel-change event
 * also attaches a container and an interaction_method.
 */
package com.welvofen.privirel.analytics.events

import android.os.Bundle
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.analytics.data.PrivirelContainer
import com.welvofen.privirel.analytics.data.PrivirelContent
import com.welvofen.privirel.analytics.data.put
import com.google.firebase.analytics.FirebaseAnalytics

class Playback(private val firebaseAnalytics: FirebaseAnalytics) {

    fun logVideoChangeChannel(
        screenName: String?,
        container: PrivirelContainer?,
        currentTime: Int?,
        duration: Int?,
        percent: Int?,
        videoProvider: String?,
        videoTitle: String?,
        videoUrl: String?,
        videoType: String?,
        content: PrivirelContent?,
        interactionMethod: String?
    ) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("video_provider", videoProvider)
            putString("video_title", videoTitle)
            // The URL key is dropped when null, while provider, title and type are passed straight
            // to putString and stored even when null.
            videoUrl?.let { putString("video_url", it) }
            putString("video_type", videoType)
            putString("interaction_method", interactionMethod)
            // This three-argument call resolves to the member extension defined at the bottom of
            // this class, not the imported single-argument put.
            put(currentTime, duration, percent)
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("video_change_channel", params)
    }

    fun logVideoEnd(
        screenName: String?,
        currentTime: Int?,
        duration: Int?,
        percent: Int?,
        videoProvider: String?,
        videoTitle: String?,
        videoUrl: String?,
        videoType: String?,
        content: PrivirelContent?
    ) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("video_provider", videoProvider)
            putString("video_title", videoTitle)
            videoUrl?.let { putString("video_url", it) }
            putString("video_type", videoType)
            put(currentTime, duration, percent)
            put(PrivirelAnalytics.userSettings)
            put(content)
        }

        // Start, progress and end build the same parameter set; only the event name passed here
        // distinguishes them.
        firebaseAnalytics.logEvent("video_end", params)
    }

    fun logVideoProgress(
        screenName: String?,
        currentTime: Int?,
        duration: Int?,
        percent: Int?,
        videoProvider: String?,
        videoTitle: String?,
        videoUrl: String?,
        videoType: String?,
        content: PrivirelContent?
    ) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("video_provider", videoProvider)
            putString("video_title", videoTitle)
            videoUrl?.let { putString("video_url", it) }
            putString("video_type", videoType)
            put(currentTime, duration, percent)
            put(PrivirelAnalytics.userSettings)
            put(content)
        }

        firebaseAnalytics.logEvent("video_progress", params)
    }

    fun logVideoStart(
        screenName: String?,
        currentTime: Int?,
        duration: Int?,
        percent: Int?,
        videoProvider: String?,
        videoTitle: String?,
        videoUrl: String?,
        videoType: String?,
        content: PrivirelContent?
    ) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            putString("video_provider", videoProvider)
            putString("video_title", videoTitle)
            videoUrl?.let { putString("video_url", it) }
            putString("video_type", videoType)
            put(currentTime, duration, percent)
            put(PrivirelAnalytics.userSettings)
            put(content)
        }

        firebaseAnalytics.logEvent("video_start", params)
    }

    /**
     * Writes each timing field only when it is non-null, so partial data yields partial keys:
     * put(120, null, 50) stores video_current_time=120 and video_percent=50 and no video_duration.
     * The percent is stored as passed and is not computed from currentTime and duration. As a
     * member extension it can only be called where a Playback instance is in scope, such as inside
     * this class's methods.
     */
    internal fun Bundle.put(currentTime: Int?, duration: Int?, percent: Int?) {
        currentTime?.let {
            putInt("video_current_time", currentTime)
        }

        duration?.let {
            putInt("video_duration", duration)
        }

        percent?.let {
            putInt("video_percent", percent)
        }
    }
}
