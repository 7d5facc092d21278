/*
 * Holds a person credited on a title, as deserialized, plus a director flag kept on the client
 * object.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("unused")
public class Person implements Serializable
{
	private Birth birth;
	private String id;
	private String name;
	private List<Image> personImages;
	private String role;

	/**
	 * Defaults to false. setIsDirector returns this so the flag can be set in a chained call.
	 */
	private boolean isDirector = false;

	public boolean isDirector() {
		return isDirector;
	}

	public Person setIsDirector(boolean isDirector) {
		this.isDirector = isDirector;
		return this;
	}

	public Birth getBirth() {
		return birth;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<Image> getPersonImages() {
		return personImages;
	}

	public String getRole() {
		return role;
	}
}
