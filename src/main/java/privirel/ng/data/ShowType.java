/*
 * Classifies a show as a movie, a series or anything else.
 */
package privirel.ng.data;

public enum ShowType {
	movie,
	series,
	other
}
