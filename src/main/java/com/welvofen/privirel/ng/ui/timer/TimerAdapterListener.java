/*
 * Callback a timer row uses to ask its list adapter to redraw.
 */
package com.welvofen.privirel.ng.ui.timer;

public interface TimerAdapterListener {
	public void notifyDataSetChanged();
}
