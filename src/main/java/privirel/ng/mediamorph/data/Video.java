/*
 * A video with a title, a subtitle, and lists of play links and download links.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

import privirel.model.Utility;

public class Video
	implements Serializable
{

	private String title;
	private String subTitle;
	private List<PlayLink> playLinks;
	private List<DownloadLink> downloadLinks;

	public List<DownloadLink> getDownloadLinks() {

		return downloadLinks;
	}

	public List<PlayLink> getPlayLinks() {

		return playLinks;
	}

	public PlayLink getPreferredPlayLink() {

		// Picks the first play link by list order, or returns null when Utility.isEmpty reports
		// the list empty.
		return Utility.isEmpty( playLinks )? null : playLinks.get(0);
	}

	public String getSubTitle() {

		return subTitle;
	}

	public String getTitle() {

		return title;
	}

}
