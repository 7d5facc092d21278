package privirel.ng.katsomo.data;

/**
 * Maps a catalogue path to the URL its content is loaded from and to the kind of content found
 * there.
 */
public class Path {
	public enum Type {
		assets,
		curated,
		categories
	}

	private String path;

	private String dataUrl;

	private Type type;

	public String getPath() {
		return path;
	}

	public String getDataUrl() {
		return dataUrl;
	}

	/**
	 * The data URL is the only value that can be changed after deserialization.
	 */
	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}

	public Type getType() {
		return type;
	}
}
