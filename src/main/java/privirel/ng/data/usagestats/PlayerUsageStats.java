/*
 * Builds an immutable player usage event with its user section. It can overlay values from a
 * UsageStats onto a copy. The factory always attaches a User, even when every credential argument
 * is null. mergeWith never changes the receiver; it returns a fresh object.
 */
package privirel.ng.data.usagestats;

import android.text.TextUtils;

import privirel.ng.mediamorph.data.UsageStats;

public class PlayerUsageStats {
    private final String viewType;
    private final String viewId;
    private final String eventType;
    private final String timestamp;
    private final String sessionId;
    private final String player;
    private final User user;

    private PlayerUsageStats(String viewType, String viewId, String eventType, String timestamp,
                                    String sessionId, String player, User user) {
        this.viewType = viewType;
        this.viewId = viewId;
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.player = player;
        this.user = user;
    }

    public static PlayerUsageStats of(String viewType, String viewId, String eventType, String timestamp,
                                      String sessionId, String player, String credentialsValue,
                                      String credentialsType, String clientType, String deviceId) {
        return new PlayerUsageStats(viewType, viewId, eventType, timestamp, sessionId, player,
                new User(credentialsValue, credentialsType, clientType, deviceId));
    }

    /**
     * Non-empty view type, view id and session id from stats win. Event type, timestamp and player
     * always come from this object. Null and empty strings both count as missing.
     */
    public PlayerUsageStats mergeWith(UsageStats stats) {
        // A null stats gives back this same object rather than a copy.
        if (stats == null) return this;

        String viewType = !TextUtils.isEmpty(stats.getViewType()) ? stats.getViewType() : this.viewType;
        String viewId = !TextUtils.isEmpty(stats.getViewId()) ? stats.getViewId() : this.viewId;
        String sessionId = !TextUtils.isEmpty(stats.getSessionId()) ? stats.getSessionId() : this.sessionId;

        // The merge starts from this object's user fields, or nulls if it has none, so the result
        // always carries a User.
        String credentialsValue = (this.user != null) ? this.user.credentialsValue : null;
        String credentialsType = (this.user != null) ? this.user.credentialsType : null;
        String clientType = (this.user != null) ? this.user.clientType : null;
        String deviceId = (this.user != null) ? this.user.deviceId : null;

        // Only credentials value, credentials type and client type can be overridden; the device
        // id always stays from this object. Example: this has client type "ANDROID" and stats has
        // "", so "ANDROID" is kept.
        if (stats.getUser() != null) {
            if (!TextUtils.isEmpty(stats.getUser().getCredentialsValue()))
                credentialsValue = stats.getUser().getCredentialsValue();
            if (!TextUtils.isEmpty(stats.getUser().getCredentialsType()))
                credentialsType = stats.getUser().getCredentialsType();
            if (!TextUtils.isEmpty(stats.getUser().getClientType()))
                clientType = stats.getUser().getClientType();
        }

        return new PlayerUsageStats(viewType, viewId, eventType, timestamp, sessionId, player,
                new User(credentialsValue, credentialsType, clientType, deviceId));
    }
}
