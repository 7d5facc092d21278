/*
 * Mutable pair of begin and end dates with inclusive coverage and overlap tests, plus methods that
 * widen either end by whole hours using a GMT calendar. The tests and the widening methods call
 * methods on this range's own begin and end, so both should be set before use. equals counts two
 * null ends as matching.
 */
package privirel.ng.data;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeRange {
	
	private Date begin;
	private Date end;

	public TimeRange(Date begin, Date end){
		this.begin = begin;
		this.end = end;
	}

	/**
	 * Both ends are inclusive. For example, 10:00–12:00 covers 10:00–11:00 and itself, but not
	 * 09:59–11:00.
	 */
	public boolean covers(TimeRange range) {
		return range != null && (begin.equals(range.begin) || begin.before(range.begin)) && (end.equals(range.end) || end.after(range.end));
	}
	
	public boolean equals(Object other) {
		if (other == this)
			return true;
		if (other == null)
			return false;
		// The class must match exactly, so an instance of a subclass is never equal to a
		// TimeRange.
		if (other.getClass() != TimeRange.class)
			return false;

		TimeRange obj = (TimeRange) other;

		if (obj.begin != null || begin != null) {
			if (obj.begin == null || !obj.begin.equals(begin))
				return false;
		}
		if (obj.end != null || end != null) {
			if (obj.end == null || !obj.end.equals(end))
				return false;
		}
		return true;
	}

	public void expandRangeBackwards(int hours) {
		Calendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		start.setTime(begin);
		// Passing a negative count moves begin later and narrows the range. With hours = 2, a
		// begin of 10:00 becomes 08:00.
		start.add(Calendar.HOUR_OF_DAY, -hours);
		begin = start.getTime();
	}

	public void expandRangeBackwardsAndForwards(int hours){
		expandRangeBackwards(hours);
		expandRangeForwards(hours);
	}

	public void expandRangeForwards(int hours) {
		Calendar finish = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		finish.setTime(end);
		finish.add(Calendar.HOUR_OF_DAY, hours);
		end = finish.getTime();
	}

	public Date getBegin() {
		return begin;
	}

	public Date getEnd() {
		return end;
	}

	/**
	 * Ranges that share only one instant count as overlapping. For example, 10:00–12:00 overlaps
	 * 12:00–14:00, because this.end equals the given begin.
	 */
	public boolean overlaps(Date begin, Date end) {
		return (this.begin.equals(end) || this.begin.before(end)) && (this.end.equals(begin) || this.end.after(begin));
	}

	public boolean overlaps(TimeRange range) {
		return range != null && overlaps(range.getBegin(), range.getEnd());
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public void setEnd(Date end) {
		this.end = end;
	}
	
	@Override
	public String toString() {
		return "time range begin: " + begin + " end: " + end;
	}
}
