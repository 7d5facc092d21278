/*
 * Search hit for an on-demand item. It extends SearchResult with category names and protocols as
 * strings, an external id, and a Watchable item. The fields are protected, so subclasses can set
 * them directly.
 */
package privirel.ng.data;

import privirel.ng.mediamorph.data.Watchable;

public class VodSearchResult extends SearchResult {
	protected String categoryNames;
	protected Long externalId;
	protected String protocols;
	protected Watchable watchableItem;

	public String getCategoryNames() {
		return categoryNames;
	}

	public Long getExternalId() {
		return externalId;
	}

	public String getProtocols() {
		return protocols;
	}

	public Watchable getWatchableItem() {
		return watchableItem;
	}

	public void setCategoryNames(String categoryNames) {
		this.categoryNames = categoryNames;
	}

	public void setProtocols(String protocols) {
		this.protocols = protocols;
	}

	public void setWatchableItem(Watchable watchable) {
		watchableItem = watchable;
	}
}
