/*
 * Identifies a player to event listeners by its player type and analytics device id.
 */
package com.welvofen.privirel.player;

public interface PlayerEventSource {

  String getPlayerType();

  String getAnalyticsDeviceId();
}
