/*
 * Saves a ListView's first visible item and that item's pixel offset, so that restore can scroll
 * back to the same spot.
 */
package privirel.ui;

import android.view.View;
import android.widget.ListView;

public final class ScrollPosition {

  private int position = 0;

  private int top = 0;

  public void read(final ListView listView) {
    this.position = listView.getFirstVisiblePosition();
    final View firstVisibleChild = listView.getChildAt(0);
    // When the list has no child views, the offset falls back to 0.
    this.top = (firstVisibleChild == null) ? 0 : firstVisibleChild.getTop();
  }

  public void restore(final ListView listView) {
    listView.setSelectionFromTop(this.position, this.top);
  }
}
