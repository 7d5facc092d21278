/*
 * Caches one channel's programs together with the time ranges already fetched for it.
 * updatePrograms merges new programs into a sorted, duplicate-free list and records the fetched
 * range, merging it with any that overlap. getProgramsForTimeRange answers only when one recorded
 * range covers the request and otherwise returns null, so the caller knows to fetch.
 */
package com.welvofen.privirel.ng.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;

public class ChannelProgramList {
	private int channelId;
	private List<TimeRange> programTimeRanges;
    private List<Program> programs;

    public ChannelProgramList(int channelId) {
        this.channelId = channelId;
        this.programs = new ArrayList<Program>();
        this.programTimeRanges = new ArrayList<TimeRange>();
    }

    private boolean programTimeRangesCoverTimeRange(final TimeRange time) {
        final boolean found = false;

        // Coverage must come from one stored range; because overlapping ranges are merged on
        // insert, a request spanning several overlapping fetches still matches.
        for (final TimeRange range : this.programTimeRanges) {
            if (range.covers(time)) {
                return true;
            }
        }

        return found;
    }

	private void updateProgramTimeRanges(final TimeRange fetchedTimeRange) {
		// Copied so widening it below never changes the caller's range.
		final TimeRange timeRange = new TimeRange(fetchedTimeRange.getBegin(), fetchedTimeRange.getEnd());

		if (this.programTimeRanges.size() != 0) {
			Iterator<TimeRange> it = this.programTimeRanges.iterator();
			while (it.hasNext()) {
				final TimeRange listRange = it.next();
				// Example: stored [10,12] and [14,16], fetched [11,15]: both overlap, so the new
				// range grows to [10,16] and both old entries are removed.
				if (listRange.overlaps(timeRange)) {
					if (listRange.getBegin().before(timeRange.getBegin())) {
						timeRange.setBegin(listRange.getBegin());
					}
					if (listRange.getEnd().after(timeRange.getEnd())) {
						timeRange.setEnd(listRange.getEnd());
					}
					it.remove();
				}
			}
		}

		this.programTimeRanges.add(timeRange);
	}

	public int getChannelId() {
		return this.channelId;
	}

	public Program[] getProgramsForTimeRange(final TimeRange requestedTimeRange) {
		if (!this.programTimeRangesCoverTimeRange(requestedTimeRange)) {
			return null;
		}

		List<Program> programsForRange = new ArrayList<>();
		for (final Program program : this.programs) {
			// A program counts if any part of it falls in the request, so the first and last may
			// run past its edges.
			if (requestedTimeRange.overlaps(program.getStartTime(), program.getEndTime())) {
				programsForRange.add(program);
			}
		}

		return programsForRange.toArray(new Program[programsForRange.size()]);
	}

	public void updatePrograms(final Program[] newPrograms, final TimeRange fetchedTimeRange) {
		// Existing programs go in first; a new program equal to one already held does not replace
		// it, because HashSet.add leaves the present element.
		final HashSet<Program> programSet = new HashSet<Program>();
		programSet.addAll(this.programs);

		for (final Program program : newPrograms) {
			// Programs for other channels are dropped, but the fetched range is still recorded.
			if (program.getChannelId() != this.channelId) {
				continue;
			}

			programSet.add(program);
		}

		this.programs.clear();
		this.programs.addAll(programSet);
		Collections.sort(this.programs);

		this.updateProgramTimeRanges(fetchedTimeRange);
	}
}
