package com.welvofen.privirel.ng.ui;

/**
 * Text cut approximator - approximates the text that can be displayed in a given view.
 */
public class TextCutApproximator {
  private final float marginal = 0.2f; // 20% margin
  private int numMeasurements = 0;
  private final int minMeasurements = 10;
  private int max = 0;
  
  public String approximate(String text) {
    // Truncation starts only after more than ten recorded measurements; until then text passes
    // unchanged.
    if (numMeasurements > minMeasurements) {
      // Cuts to the longest truncated length seen plus 20%: a max of 50 gives 60 characters.
      int maxLength = (int) (max * (1 + marginal));
      if (text.length() > maxLength) {
        text = text.substring(0, maxLength);
      }
    }
    return text;
  }
  
  /**
   * Records the length of a text that got truncated in display, raising the cap if it is longer.
   */
  public void onTextTruncated(String text) {
    max = Math.max(text.length(), max);
    ++numMeasurements;
  }
  
  public void reset() {
    max = 0;
    numMeasurements = 0;
  }
}
