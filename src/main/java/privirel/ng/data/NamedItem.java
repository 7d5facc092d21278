/*
 * Minimal contract for objects that expose a display name.
 */
package privirel.ng.data;

public interface NamedItem {

    public String getName();

}
