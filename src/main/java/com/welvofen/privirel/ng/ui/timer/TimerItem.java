/*
 * List entry that wraps one recording for the timer list. It carries single-line title and
 * description texts that TimerItemHolder fills and stores back on each bind.
 */
package com.welvofen.privirel.ng.ui.timer;

import com.welvofen.privirel.ng.ui.recordings.BaseRecordingItem;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.rapi.Recording;

public class TimerItem extends BaseRecordingItem {
	private boolean        expanded = false;

	public String singleLineTitle;
	public String singleLineDescription;

	public TimerItem(Recording recording) {
		super(recording);
		
	}
	
	/**
	 * Builds one TimerItem per recording, in list order. The raw list is cast, so every element
	 * must be a Recording.
	 */
	static public List createItems(List recordings) {
		List timerItems = new ArrayList();
		for(Recording timer : (List<Recording>)recordings) {
			timerItems.add(new TimerItem(timer));			
		}
		return timerItems;

	}

	@Override
	public String getName() {
		return getRecording().getName();
	}
	
	public boolean isExpanded() {
		return expanded;
	}
}
