/*
 * Carries a viewing position for one item, as sent to the server and as read back. Position and
 * total are in milliseconds. One constructor sends just the position. The other also sets the
 * completion flag and threshold.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings({ "unused", "FieldCanBeLocal" })
public class PlayPosition implements Serializable
{
	/**
	 * Returned id for VOD PlayPositions is the external id
	 */
	private String id;
	private String type;
	// Boxed types let these fields stay null; Gson omits null fields when serializing by default.
	private Integer positionMs;
	private Integer totalMs;

	// For changing the completed status setting
	private Boolean completed;
	private Integer completionThresholdMs;

	// This is only received in responses
	private Date updated;

	// Leaves completed and completionThresholdMs null, so only position data is sent.
	public PlayPosition(String id, String type, Integer positionMs, Integer totalMs) {
		this.id = id;
		this.type = type;
		this.positionMs = positionMs;
		this.totalMs = totalMs;
	}

	public PlayPosition(String id, String type, Integer positionMs, Integer totalMs, Boolean completed, Integer completionThresholdMs) {
		this.id = id;
		this.type = type;
		this.positionMs = positionMs;
		this.totalMs = totalMs;
		this.completed = completed;
		this.completionThresholdMs = completionThresholdMs;
	}


	public Boolean getCompleted() {
		return completed;
	}

	public Integer getCompletionThresholdMs() {
		return completionThresholdMs;
	}

	public String getId() {
		return id;
	}

	public Integer getPositionMs() {
		return positionMs;
	}



	public Integer getTotalMs() {
		return totalMs;
	}

	public String getType() {
		return type;
	}

	public Date getUpdated() {
		return updated;
	}

	// Both positionMs and totalMs must be non-null, as toString() is called on them. Percent uses
	// float division: 30000 of 120000 gives 25.0. A totalMs of 0 gives Infinity or NaN.
	@Override
	public String toString() {
		return "id: " + id + ", type: " + type + ", position: " + positionMs.toString() +
				", totalMs: " + totalMs.toString() + ", percent: " + ((float)positionMs/(float)totalMs)*100.0F +
				"%, updated: " + updated;
	}
}
