/*
 * Adds no members; only its runtime type sets it apart from SearchResult.
 */
package privirel.ng.data;

public class PayTvSearchResult extends SearchResult {

}
