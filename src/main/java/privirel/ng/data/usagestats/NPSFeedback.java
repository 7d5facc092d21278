/*
 * Builds an immutable NPS survey record. The factory turns an optional user id into a User whose
 * client type depends on whether the device is a TV. It also sets fixed service and scope values
 * and stamps a session id from the clock.
 */
package privirel.ng.data.usagestats;

import privirel.model.Utility;

public class NPSFeedback {
        private final String service;
        private final String scope;
        private final int npsScore;
        private final String npsFeedback;
        private final String sessionId;
        private final User user;
        private final Boolean requiresContact;

        private NPSFeedback(int npsScore, String npsFeedback, User user, boolean requiresContact) {
            this.service = "ElisaPrivirel";
            this.scope = "general";
            this.npsScore = npsScore;
            this.npsFeedback = npsFeedback;
            // The session id is the creation time in milliseconds, so two records built in the
            // same millisecond share it.
            this.sessionId = String.valueOf(System.currentTimeMillis());
            this.user = user;
            // Boxed so it can be null: with no user, the contact flag is dropped whatever the
            // caller passed.
            this.requiresContact = (user != null) ? requiresContact : null;
        }

        public static NPSFeedback of(int npsScore, String npsFeedback, Long userId, String clientVersion, boolean requiresContact) {
            // A User is built only for a non-null id; a null id leaves the record without one.
            final User user = userId != null ? new User(userId, "ENTERTAINMENTCREDENTIALS",
                    Utility.isDeviceTV() ? "ANDROID_TV" : "ANDROID", clientVersion)
                    : null;
            return new NPSFeedback(npsScore, npsFeedback, user, requiresContact);
        }
    }
