package com.welvofen.privirel.player;

/**
 * Commands that a player implementation needs to provide.
 */
public interface PlayerInterface {

  /**
   * Reinitializes the player.
   */
  void reinitialize();
}
