/*
 * Logs views and clicks of news items to Firebase Analytics. Both methods fill an identical Bundle
 * of optional screen name, optional value, current user settings, container and content, and
 * differ only in the event name.
 */
package com.welvofen.privirel.analytics.events

import android.os.Bundle
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.analytics.data.PrivirelContainer
import com.welvofen.privirel.analytics.data.PrivirelContent
import com.welvofen.privirel.analytics.data.put
import com.google.firebase.analytics.FirebaseAnalytics

class News(private val firebaseAnalytics: FirebaseAnalytics) {

    fun logCommunicationNewsItemClick(screenName: String?, container: PrivirelContainer?, content: PrivirelContent?, value: Int?) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            // value is omitted when null; zero and negative numbers are written as given, e.g.
            // value = 0 stores value=0.
            value?.let { putInt("value", value) }
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("communication_news_item_click", params)
    }

    fun logCommunicationNewsItemView(screenName: String?, container: PrivirelContainer?, content: PrivirelContent?, value: Int?) {
        val params = Bundle().apply {
            screenName?.let { putString("screen_name", it) }
            value?.let { putInt("value", value) }
            put(PrivirelAnalytics.userSettings)
            put(container)
            put(content)
        }

        firebaseAnalytics.logEvent("communication_news_item_view", params)
    }
}
