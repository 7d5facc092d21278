/*
 * Sends the application_open event: a new Bundle gets the screen name when non-null, the
 * interaction method, then user settings, container and content through the put extension, and
 * goes to the FirebaseAnalytics instance given at construction.
 */
package com.welvofen.privirel.analytics.events

import android.os.Bundle
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.analytics.data.PrivirelContainer
import com.welvofen.privirel.analytics.data.PrivirelContent
import com.welvofen.privirel.analytics.data.put
import com.google.firebase.analytics.FirebaseAnalytics

class ThirdPartyApps internal constructor(private val firebaseAnalytics: FirebaseAnalytics) {
  /**
   * Logs the application_open event.
   *
   * @param screenName Sent only when not null.
   */
  fun logApplicationOpen(
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?,
    interactionMethod: String?
  ) {
    with(Bundle()) {
      screenName?.let { putString("screen_name", screenName) }
      // The interaction method is put even when null, unlike the screen name just above.
      putString("interaction_method", interactionMethod)

      put(PrivirelAnalytics.userSettings)

      // The container and content are passed as they are, null included.
      put(container)

      put(content)

      firebaseAnalytics.logEvent("application_open", this)
    }
  }
}
