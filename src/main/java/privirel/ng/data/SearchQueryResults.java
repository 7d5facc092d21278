/*
 * Holds one search response whose JSON keys (recording, links, epg, play and so on) each map
 * through SerializedName to a Results block of typed hits plus a total hit count. Both lookup
 * methods take a SearchResultType and test it against each type in turn, reading the block stored
 * for the first type that matches. When nothing matches, or the matching block was absent from the
 * JSON, the count method returns 0 and the hits method returns null. Several keys share an element
 * type: ruutuplus, svod and hbo all hold SVodSearchResult, and epg and play both hold
 * ProgramSearchResult.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

public class SearchQueryResults {
	/**
	 * One category's hits and its total count. Both values are read from the JSON separately, so
	 * totalHitCount is not derived from the length of searchHits by this code.
	 */
	private static class Results<T>{
		private T[] searchHits;
		private int totalHitCount;
	}
	@SerializedName("recording")
	private Results<RecordingSearchResult> recordingSearchResults;
	@SerializedName("links")
	private Results<LinkSearchResult> linkSearchResults;
	@SerializedName("ruutuplus")
	private Results<SVodSearchResult> ruutuSearchResults;
	@SerializedName("evv")
	private Results<VodSearchResult> evvSearchResults;
	@SerializedName("epg")
	private Results<ProgramSearchResult> programSearchResults;
	@SerializedName("play")
	private Results<ProgramSearchResult> playSearchResults;
	@SerializedName("tvod")
	private Results<TVodSearchResult> tVodSearchResults;
	@SerializedName("svod")
	private Results<SVodSearchResult> sVodSearchResults;
	@SerializedName("paytv")
	private Results<PayTvSearchResult> payTvSearchResults;
	@SerializedName("events")
	private Results<EventSearchResult> eventSearchResultResults;
	@SerializedName("hbo")
	private Results<SVodSearchResult> hboSearchResults;
	
	/**
	 * When the type matches but its block is null, the remaining checks cannot match the same
	 * type, so control falls through to return 0. For example, hbo with no "hbo" key in the
	 * response gives 0. A null queryType fails every equals test and also gives 0.
	 */
	public int getSearchResultCountOfType(SearchResult.SearchResultType queryType){
		if(SearchResult.SearchResultType.epg.equals(queryType)){
			if(programSearchResults != null)
				return programSearchResults.totalHitCount;
		}
		if(SearchResult.SearchResultType.recording.equals(queryType)){
			if(recordingSearchResults != null)
				return recordingSearchResults.totalHitCount;
		}
		if(SearchResult.SearchResultType.tvod.equals(queryType)){
			if(tVodSearchResults != null)
				return tVodSearchResults.totalHitCount;
		}
		if(SearchResult.SearchResultType.ruutuplus.equals(queryType)){
			if(ruutuSearchResults != null)
				return ruutuSearchResults.totalHitCount;
		}
		if(SearchResult.SearchResultType.evv.equals(queryType)){
			if(evvSearchResults != null)
				return evvSearchResults.totalHitCount;
		}
		if(SearchResult.SearchResultType.svod.equals(queryType)){
			if(sVodSearchResults != null)
				return sVodSearchResults.totalHitCount;
		}
		if(SearchResult.SearchResultType.paytv.equals(queryType)){
			if(payTvSearchResults != null)
				return payTvSearchResults.totalHitCount;
		}
		if(SearchResult.SearchResultType.links.equals(queryType)){
			if(linkSearchResults != null)
				return linkSearchResults.totalHitCount;
		}
		if(SearchResult.SearchResultType.play.equals(queryType)){
			if(playSearchResults != null)
				return playSearchResults.totalHitCount;
		}
		if (SearchResult.SearchResultType.events.equals(queryType)) {
			if(eventSearchResultResults != null)
				return eventSearchResultResults.totalHitCount;
		}
		if (SearchResult.SearchResultType.hbo.equals(queryType)) {
			if(hboSearchResults != null)
				return hboSearchResults.totalHitCount;
		}
		return 0;
	}
	
	/**
	 * The stored array is returned directly, not copied. A missing block or a null queryType
	 * yields null, never an empty array, so callers must check for null before iterating.
	 */
	public SearchResult[] getSearchResultsOfType(SearchResult.SearchResultType queryType){
		if(SearchResult.SearchResultType.epg.equals(queryType)){
			if(programSearchResults != null)
				return programSearchResults.searchHits;
		}
		if(SearchResult.SearchResultType.recording.equals(queryType)){
			if(recordingSearchResults != null)
				return recordingSearchResults.searchHits;
		}
		if(SearchResult.SearchResultType.tvod.equals(queryType)){
			if(tVodSearchResults != null)
				return tVodSearchResults.searchHits;
		}
		if(SearchResult.SearchResultType.ruutuplus.equals(queryType)){
			if(ruutuSearchResults != null)
				return ruutuSearchResults.searchHits;
		}
		if(SearchResult.SearchResultType.evv.equals(queryType)){
			if(evvSearchResults != null)
				return evvSearchResults.searchHits;
		}
		if(SearchResult.SearchResultType.svod.equals(queryType)){
			if(sVodSearchResults != null)
				return sVodSearchResults.searchHits;
		}
		if(SearchResult.SearchResultType.paytv.equals(queryType)){
			if(payTvSearchResults != null)
				return payTvSearchResults.searchHits;
		}
		if(SearchResult.SearchResultType.links.equals(queryType)){
			if(linkSearchResults != null)
				return linkSearchResults.searchHits;
		}
		if(SearchResult.SearchResultType.play.equals(queryType)){
			if(playSearchResults != null)
				return playSearchResults.searchHits;
		}
		if (SearchResult.SearchResultType.events.equals(queryType)) {
			if(eventSearchResultResults != null)
				return eventSearchResultResults.searchHits;
		}
		if (SearchResult.SearchResultType.hbo.equals(queryType)) {
			if(hboSearchResults != null)
				return hboSearchResults.searchHits;
		}
		// Reached for a null queryType, a type with no branch, or a type whose block was not in
		// the response.
		return null;
	}
}
