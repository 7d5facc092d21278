/*
 * Abstract base for video link requests; it carries the app version, device id, DRM platform and
 * supported DRM schemes for subclasses to build on.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

public abstract class VideoLinkRequest {

	private String applicationVersion;
	private String deviceId;
	private String drmPlatform;
	private List<String> supportedDrmSchemes;

	/**
	 * Package-private, so only subclasses in this package can build a request; the scheme list is
	 * stored as the reference passed in, so later changes to that list show through.
	 */
	VideoLinkRequest(
			String applicationVersion,
			String deviceId,
			String drmPlatform,
			List<String> supportedDrmSchemes ) {

		this.applicationVersion = applicationVersion;
		this.deviceId = deviceId;
		this.drmPlatform = drmPlatform;
		this.supportedDrmSchemes = supportedDrmSchemes;
	}

	public String getApplicationVersion() {

		return applicationVersion;
	}

	public String getDeviceId() {

		return deviceId;
	}

	public String getDrmPlatform() {

		return drmPlatform;
	}

	public List<String> getSupportedDrmSchemes() {

		return supportedDrmSchemes;
	}
}
