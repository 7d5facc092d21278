/*
 * Contract for reacting to an item view's focus changes and initial setup.
 */
package com.welvofen.privirel.ng.ui.animation;

import android.view.View;

public interface FocusHighlightHandler {
  void onItemFocused(View itemView, boolean hasFocus);

  void onInitializeView(View itemView);
}
