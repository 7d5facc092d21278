package privirel.ng.data;

/**
 * Rental VOD hit (tvod category); read as a VodSearchResult.
 */
public class TVodSearchResult extends VodSearchResult {

}
