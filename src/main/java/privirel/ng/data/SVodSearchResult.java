package privirel.ng.data;

/**
 * Subscription VOD hit (svod, ruutuplus and hbo categories); read as a VodSearchResult.
 */
public class SVodSearchResult extends VodSearchResult {

}
