/*
 * Asset kinds, parcelled by ordinal, so declaration order matters.
 */
package privirel.ng.katsomo.data;

public enum Type {
	episode,
	clip,
	sport,
	movie,
	channel
}
