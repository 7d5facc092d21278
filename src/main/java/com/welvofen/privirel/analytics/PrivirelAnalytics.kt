/*
 * Sends Firebase Analytics events. init gets one FirebaseAnalytics instance from the context and
 * passes it to each event-group object. The two log functions build a Bundle from their arguments
 * and the current userSettings, then send one event. init must run first, because any group
 * property or log call made before it throws UninitializedPropertyAccessException.
 */
package com.welvofen.privirel.analytics

import android.content.Context
import android.os.Bundle
import com.welvofen.privirel.analytics.data.UserSettings
import com.welvofen.privirel.analytics.events.Browsing
import com.welvofen.privirel.analytics.events.Engagement
import com.welvofen.privirel.analytics.events.News
import com.welvofen.privirel.analytics.events.Playback
import com.welvofen.privirel.analytics.events.Purchase
import com.welvofen.privirel.analytics.events.ThirdPartyApps
import com.welvofen.privirel.analytics.events.UsageGuide
import com.google.firebase.analytics.FirebaseAnalytics

object PrivirelAnalytics {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    lateinit var browsing: Browsing
    lateinit var engagement: Engagement
    lateinit var playback: Playback
    lateinit var thirdPartyApps: ThirdPartyApps
    lateinit var news: News
    lateinit var purchase: Purchase
    lateinit var usageGuide: UsageGuide

    /**
     * Each log call reads this when it runs. Because its fields are read-only, change it by
     * assigning a new copy, and do so before logging events that should carry the user id or
     * group.
     */
    var userSettings = UserSettings()

    /**
     * Calling init again replaces each group object with a new one, but references taken earlier
     * still point to the old objects.
     */
    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        browsing = Browsing(firebaseAnalytics)
        engagement = Engagement(firebaseAnalytics)
        playback = Playback(firebaseAnalytics)
        thirdPartyApps = ThirdPartyApps(firebaseAnalytics)
        news = News(firebaseAnalytics)
        purchase = Purchase(firebaseAnalytics)
        usageGuide = UsageGuide(firebaseAnalytics)
    }

    fun logScreenView(screenName: String?) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        // privirel_platform is written even when null, unlike the user id and group, which are left
        // out when null.
        bundle.putString("privirel_platform", userSettings.privirelPlatform)

        userSettings.privirelUserId?.also {
            bundle.putString("privirel_user_id", it)
        }

        userSettings.userGroup?.also {
            bundle.putString("user_group", it)
        }

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * Sends the custom event platform_application_startup. Unlike logScreenView, it never adds
     * privirel_platform.
     */
    fun logPlatformApplicationStartup(screenName: String?, uiLanguage: String?) {
        val bundle = Bundle()

        // The screen name is left out when null, but ui_language in the next step is written even
        // when null.
        screenName?.also {
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, it)
        }

        bundle.putString("ui_language", uiLanguage)

        userSettings.privirelUserId?.also {
            bundle.putString("privirel_user_id", it)
        }

        userSettings.userGroup?.also {
            bundle.putString("user_group", it)
        }

        firebaseAnalytics.logEvent("platform_application_startup", bundle)
    }
}
