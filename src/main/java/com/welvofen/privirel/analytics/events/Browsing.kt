/*
 * Builds a Firebase Analytics parameter Bundle for each content-browsing action and logs it under
 * a fixed event name. Each method first writes its own optional fields. It then merges in the
 * current PrivirelAnalytics.userSettings and, where the method takes them, the container and
 * content through the shared put extensions.
 */
package com.welvofen.privirel.analytics.events

import android.os.Bundle
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.analytics.data.PrivirelContainer
import com.welvofen.privirel.analytics.data.PrivirelContent
import com.welvofen.privirel.analytics.data.put
import com.google.firebase.analytics.FirebaseAnalytics

class Browsing(private val firebaseAnalytics: FirebaseAnalytics) {

    fun logContentBrowsingClick(screenName: String?, container: PrivirelContainer?, content: PrivirelContent?, value: Int?) {
        val params = Bundle().apply {
            // Kotlin's ?.let skips the key entirely when screenName is null, so the event carries
            // no screen_name at all.
            screenName?.let { putString("screen_name", it) }
            // Only null omits the key; any Int, including 0, is written, e.g. value = 3 stores
            // value=3.
            value?.let { putInt("value", value) }
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("content_browsing_click", params)
    }

    fun logContentBrowsingExpand(screenName: String?, container: PrivirelContainer?, content: PrivirelContent?) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("content_browsing_expand", params)
    }

    fun logContentBrowsingSearch(screenName: String?, privirelContainerType: String?, searchTerm: String?, value: Int?) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            // putString is called even when the argument is null, so the Bundle keeps this key
            // mapped to null instead of leaving it out; the same holds for search_term.
            putString("privirel_container_type", privirelContainerType)
            putString("search_term", searchTerm)
            value?.let { putInt("value", value) }
            put(PrivirelAnalytics.userSettings)
        }

        firebaseAnalytics.logEvent("content_browsing_search", params)
    }

    fun logContentBrowsingView(screenName: String?, container: PrivirelContainer?, value: Int?) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            value?.let { putInt("value", value) }
            put(PrivirelAnalytics.userSettings)
            put(container)
        }

        firebaseAnalytics.logEvent("content_browsing_view", params)
    }
}
