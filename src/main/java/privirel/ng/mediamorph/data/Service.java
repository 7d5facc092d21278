/*
 * Lowercase constants, so name() yields exactly the lowercase identifiers.
 */
package privirel.ng.mediamorph.data;

public enum Service {
    wbd,
    viaplay,
    discovery
}
