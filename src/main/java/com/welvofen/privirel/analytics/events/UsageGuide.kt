/*
 * Sends the usage_guide_view event: a new Bundle gets the screen name when non-null, then user
 * settings, container and content through the put extension, and goes to the FirebaseAnalytics
 * instance given at construction.
 */
package com.welvofen.privirel.analytics.events

import android.os.Bundle
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.analytics.data.PrivirelContainer
import com.welvofen.privirel.analytics.data.PrivirelContent
import com.welvofen.privirel.analytics.data.put
import com.google.firebase.analytics.FirebaseAnalytics

class UsageGuide internal constructor(private val firebaseAnalytics: FirebaseAnalytics) {
  /**
   * For sending events from usage guides and their subsections.
   *
   * @param screenName Sent only when not null.
   */
  fun logUsageGuideView(
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?
  ) {
    with(Bundle()) {
      screenName?.let { putString("screen_name", it) }

      put(PrivirelAnalytics.userSettings)

      // The container and content are passed as they are, null included, with no let guard.
      put(container)

      put(content)

      firebaseAnalytics.logEvent("usage_guide_view", this)
    }
  }
}
