/*
 * Colour theme made of an id plus primary and secondary values, with value-based equality over
 * those three fields.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class Theme
	implements Serializable
{
	private String id;
	private String primary;
	private String secondary;

	public String getId() {

		return id;
	}

	public String getPrimary() {

		return primary;
	}

	public String getSecondary() {

		return secondary;
	}

	@Override
	public boolean equals( Object o ) {

		if ( this == o ) {
			return true;
		}

		// The getClass comparison means an instance of a subclass never equals a plain Theme, even
		// with the same fields.
		if ( o == null || getClass() != o.getClass() ) {
			return false;
		}

		Theme theme = ( Theme ) o;

		// Each field is compared null-safely: two nulls count as equal, and a null never equals a
		// non-null value.
		if ( id != null? !id.equals( theme.id ) : theme.id != null ) {
			return false;
		}

		if ( primary != null? !primary.equals( theme.primary ) : theme.primary != null ) {
			return false;
		}

		return secondary != null? secondary.equals( theme.secondary ) : theme.secondary == null;
	}
}
