/*
 * Recording rule that matches a wildcard on one channel, filed into a folder, with an active flag,
 * a start time and a set of weekdays. Gson fills the annotated fields from JSON, with the
 * recordingId key filling id. Instances pass between Android components as a Parcelable, so
 * writeToParcel and the Parcel constructor must keep exactly the same field order. Days travel as
 * enum ordinals.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import privirel.model.Utility;

public class WildcardRule implements Parcelable {

	//@formatter:off
	public enum Day {
		MONDAY("mon"), 
		TUESDAY("tue"), 
		WEDNESDAY("wed"), 
		THURSDAY("thu"), 
		FRIDAY("fri"), 
		SATURDAY("sat"), 
		SUNDAY("sun");
		
		/**
		 * Three-letter form, also returned by toString.
		 */
		public final String shortHand; 

		Day(String shortHand) {
			this.shortHand = shortHand; 
		}

		@Override
		public String toString() {
			return shortHand;
		}
	}
	//@formatter:on

	public static final Parcelable.Creator<WildcardRule> CREATOR = new Parcelable.Creator<WildcardRule>() {
		@Override
		public WildcardRule createFromParcel(Parcel source) {
			return new WildcardRule(source);
		}

		@Override
		public WildcardRule[] newArray(int size) {
			return new WildcardRule[size];
		}
	};

	/**
	 * Stored as an int. isActive treats only 1 as active, so any other value reads as inactive.
	 * setActive writes only 1 or 0.
	 */
	@SerializedName("active")
	private int active;

	@SerializedName("channelId")
	private int channelId;

	@SerializedName("folderId")
	private long folderId;

	@SerializedName("recordingId")
	private long id;

	@SerializedName("startTime")
	private String startTime;

	@SerializedName("wildcard")
	private String wildcard;

	private String folderName;

	private int matches;

	/**
	 * A null or empty set is read by getDays as every day.
	 */
	private Set<Day> days;

	public WildcardRule() {

	}

	/**
	 * The read order mirrors writeToParcel: id, channelId, wildcard, folderId, active, startTime,
	 * folderName, matches, then the day count and the ordinals. A count of 0 leaves days null.
	 * Ordinals index Day.values(), so reordering the enum changes which days come back from a
	 * parcel.
	 */
	public WildcardRule(Parcel in) {
		id = in.readLong();
		channelId = in.readInt();
		wildcard = in.readString();
		folderId = in.readLong();
		active = in.readInt();
		startTime = in.readString();
		folderName = in.readString();
		matches = in.readInt();
		int size = in.readInt();
		if (size > 0) {
			int[] dayData = new int[size];
			in.readIntArray(dayData);
			days = new HashSet<WildcardRule.Day>();
			for (int i = 0; i < size; i++) {
				int ordinal = dayData[i];
				days.add(WildcardRule.Day.values()[ordinal]);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getChannelId() {
		return channelId;
	}

	public Set<Day> getDays() {
		// When Utility.isEmpty reports days as empty, the set is replaced by all seven days and
		// stored in the field. Later calls, isSame and the parcel then see every day.
		if (Utility.isEmpty(days)) {
			days = new HashSet<Day>(Arrays.asList(Day.values())); 
		}
		return days;
	}

	public long getFolderId() {
		return folderId;
	}

	public long getId() {
		return id;
	}

	public int getMatchCount() {
		return matches;
	}

	public String getWildcard() {
		return wildcard;
	}

	public boolean isActive() {
		return active == 1;
	}
	
	public boolean isSame(WildcardRule other) {
		// Compares id, channel, active flag, folder, wildcard and the raw days field. It ignores
		// startTime, folderName and the match count. Calling getDays on only one side can
		// therefore change the result.
		return id == other.id && channelId == other.channelId && active == other.active && folderId == other.folderId && Utility.equals(wildcard, other.wildcard) && Utility.equals(days, other.days);
	}

	public void setActive(boolean active) {
		this.active = active ? 1 : 0;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMatchCount(int matches) {
		this.matches = matches;
	}

	public void setWildcard(String wildcard) {
		this.wildcard = wildcard;
	}

	@Override
	public String toString() {
		return "WildcardRule[id=" + id + ", channel=" + channelId + ", active=" + active + ", folder=" + folderId + ", wildcard=" + wildcard + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(channelId);
		dest.writeString(wildcard);
		dest.writeLong(folderId);
		dest.writeInt(active);
		dest.writeString(startTime);
		dest.writeString(folderName);
		dest.writeInt(matches);
		boolean isDaysEmpty = Utility.isEmpty(days);
		// An empty set writes count 0. The array is written only when the count is non-zero, which
		// matches the reader.
		dest.writeInt(isDaysEmpty ? 0 : days.size());
		if (!isDaysEmpty) {
			int[] dayData = new int[days.size()];
			int i = 0;
			Iterator<Day> iterator = days.iterator();
			while (iterator.hasNext()) {
				// Ordinals follow the set's iteration order. The reader rebuilds a HashSet, so
				// that order does not matter.
				dayData[i] = iterator.next().ordinal();
				i++;
			}
			dest.writeIntArray(dayData);
		}
	}
}
