/*
 * Flags describing a TV channel, next to its numeric id and name: whether the user hid it, whether
 * it is scrambled, and whether it is recordable in general or for authorized users.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class TvChannel
	implements Serializable
{

	/**
	 * A primitive int, so an id that was never set reads as 0.
	 */
	private int id;
	private String name;
	private boolean hiddenByUser;
	private boolean recordableForAuthorized;
	private boolean scrambled;
	private boolean recordable;

	public int getId() {

		return id;
	}

	public String getName() {

		return name;
	}

	public boolean isHiddenByUser() {

		return hiddenByUser;
	}

	public boolean isRecordable() {

		return recordable;
	}

	public boolean isRecordableForAuthorized() {

		return recordableForAuthorized;
	}

	public boolean isScrambled() {

		return scrambled;
	}
}
