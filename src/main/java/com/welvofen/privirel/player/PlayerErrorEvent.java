/*
 * The constructor sets the error type, and addParam returns the same instance so parameters can be
 * chained. getAnalyticsLabel then joins the type and the pairs in the order they were added.
 */
package com.welvofen.privirel.player;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a player error type and key/value parameters about it, formatted into an analytics label.
 */

public class PlayerErrorEvent {
  private final String type;
  private final List<Pair<String,String>> parameters;

  public PlayerErrorEvent(String type) {
    this.type = type;
    this.parameters = new ArrayList<>();
  }

  public PlayerErrorEvent addParam(String key, String value) {
    // A pair is stored only when both key and value are non-null; otherwise nothing is stored and
    // the call still returns this.
    if (key != null && value != null) {
      Pair pair = new Pair<String, String>(key, value);
      parameters.add(pair);
    }
    return this;
  }
  // the format is
  // type,key1=value1:key2=value2
  public String getAnalyticsLabel() {
    // Example: type "net" with ("code","5") and ("retry","2") gives "net,code=5:retry=2". With no
    // parameters the label is only the type, with no trailing comma.
    StringBuilder sb = new StringBuilder(type);
    if (!parameters.isEmpty()) {
      sb.append(',');
      boolean first = true;
      for (Pair<String, String> p : parameters) {
        if (!first) {
          sb.append(':');
        }
        sb.append(p.first).append('=').append(p.second);
        first = false;
      }
    }
    return sb.toString();
  }

}
