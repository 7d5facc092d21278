/*
 * Holds, for each deployment environment, a fixed set of service endpoint URLs plus one identity
 * client id, with one enum constant per environment. Each constant passes fourteen strings by
 * position to the constructor, which stores them in final fields, and the getters return them as
 * stored. The STANDIN constant builds its URLs through standIn while the enum initializes, so its
 * values depend on a system property being set before the enum is first referenced.
 */
package privirel.ng.restapi;

/**
 * Environment specific urls.
 */
public enum PrivirelEnvironment {
  /**
   * Arguments are positional and every one is a String, so a swapped pair still compiles but
   * silently returns the wrong endpoint from a getter. The sixth argument is a client id, not a
   * URL. Each URL given here ends in a slash.
   */
  Production("https://backend.media-service.example/",
             "https://partner-prod.platform.example/",
             "https://login.media-service.example/",
             "https://stats.operator.example/",
             "https://identity.operator.example/",
             "YOUR_CLIENT_ID",
             "https://assets.media-service.example/",
             "https://view-prod.platform.example/V5/",
             "https://account-prod.platform.example/",
             "https://prefs-prod.platform.example/",
             "https://watchable-prod.platform.example/V5/",
             "https://epg-prod.platform.example/",
             "https://books.operator.example/",
             "https://integrity-prod.platform.example/"),
  /**
   * RC shares the stats, assets and books endpoints with Production, but uses the test identity
   * endpoint and the test client id.
   */
  RC("https://rc-backend.media-service.example/",
     "https://partner-rc.platform.example/",
     "https://rc-login.media-service.example/",
     "https://stats.operator.example/",
     "https://identity-test.operator.example/",
     "YOUR_TEST_CLIENT_ID",
     "https://assets.media-service.example/",
     "https://view-rc.platform.example/V5/",
     "https://account-rc.platform.example/",
     "https://prefs-rc.platform.example/",
     "https://watchable-rc.platform.example/V5/",
     "https://epg-rc.platform.example/",
     "https://books.operator.example/",
     "https://integrity-rc.platform.example/"),
  /**
   * DEV, DEV2 and DEV3 differ only in their first argument, the base URL. Their login and stats
   * endpoints use http rather than https.
   */
  DEV("https://dev-backend1.media-service.example/",
      "https://partner-develop.platform.example/",
      "http://dev-login.media-service.example/",
      "http://stats-dev.media-service.example/",
      "https://identity-test.operator.example/",
      "YOUR_TEST_CLIENT_ID",
      "https://assets.media-service.example/",
      "https://view-develop.platform.example/V5/",
      "https://account-develop.platform.example/",
      "https://prefs-develop.platform.example/",
      "https://watchable-develop.platform.example/V5/",
      "https://epg-develop.platform.example/",
      "https://qa-books.operator.example/",
      "https://integrity-dev.platform.example/"),
  DEV2("https://dev-backend2.media-service.example/",
       "https://partner-develop.platform.example/",
       "http://dev-login.media-service.example/",
       "http://stats-dev.media-service.example/",
       "https://identity-test.operator.example/",
       "YOUR_TEST_CLIENT_ID",
       "https://assets.media-service.example/",
       "https://view-develop.platform.example/V5/",
       "https://account-develop.platform.example/",
       "https://prefs-develop.platform.example/",
       "https://watchable-develop.platform.example/V5/",
       "https://epg-develop.platform.example/",
       "https://qa-books.operator.example/",
       "https://integrity-dev.platform.example/"),
  DEV3("https://dev-backend3.media-service.example/",
       "https://partner-develop.platform.example/",
       "http://dev-login.media-service.example/",
       "http://stats-dev.media-service.example/",
       "https://identity-test.operator.example/",
       "YOUR_TEST_CLIENT_ID",
       "https://assets.media-service.example/",
       "https://view-develop.platform.example/V5/",
       "https://account-develop.platform.example/",
       "https://prefs-develop.platform.example/",
       "https://watchable-develop.platform.example/V5/",
       "https://epg-develop.platform.example/",
       "https://qa-books.operator.example/",
       "https://integrity-dev.platform.example/"),
  /**
   * HIRVI uses the same login URL, identity endpoint and client id as Production, but its own base
   * URL and develop-side endpoints for the remaining APIs.
   */
  HIRVI("http://test01.vendor.example/lab/",
        "https://partner-develop.platform.example/",
        "https://login.media-service.example/",
        "http://stats-dev.media-service.example/",
        "https://identity.operator.example/",
        "YOUR_CLIENT_ID",
        "https://assets.media-service.example/",
        "https://view-develop.platform.example/V5/",
        "https://account-develop.platform.example/",
        "https://prefs-develop.platform.example/",
        "https://watchable-develop.platform.example/V5/",
        "https://epg-develop.platform.example/",
        "https://qa-books.operator.example/",
        "https://integrity-dev.platform.example/"),
  /**
   * The stand-in server on this machine (stubs/server): one server with each API under its own
   * path. Its address comes from the system property privirel.standin.url, read once when this
   * enum is loaded.
   */
  STANDIN(standIn("backend/"),
          standIn("partner/"),
          standIn("login/"),
          standIn("stats/"),
          standIn("identity/"),
          "standin-identity-client",
          standIn("assets/"),
          standIn("view/V5/"),
          standIn("account/"),
          standIn("prefs/"),
          standIn("watchable/V5/"),
          standIn("epg-api/"),
          standIn("books/"),
          standIn("integrity/"));

  /**
   * Fields are declared in the same order as the constructor parameters, which is also the order
   * of each constant's arguments.
   */
  private final String baseUrl;
  private final String partnerApiUrl;
  private final String authUrl;
  private final String usageStatsUrl;
  private final String elisaIdAuthUrl;
  /**
   * Unlike every other field, this holds a client identifier rather than a URL.
   */
  private final String elisaIdClientId;
  private final String contentApiUrl;
  private final String viewApiUrl;
  private final String userAccountApiUrl;
  private final String userPrefsApiUrl;
  private final String watchableApiUrl;
  private final String epgApiUrl;
  private final String audioBookApiUrl;
  private final String androidIntegrityApiUrl;

  /**
   * Only the constants above call this constructor, since enum constructors cannot be invoked from
   * outside.
   */
  PrivirelEnvironment(final String baseUrl,
                    final String partnerApiUrl,
                    final String authUrl,
                    final String usageStatsUrl,
                    final String elisaIdAuthUrl,
                    final String elisaIdClientId,
                    final String contentApiUrl,
                    final String viewApiUrl,
                    final String userAccountApiUrl,
                    final String userPrefsApiUrl,
                    final String watchableApiUrl,
                    final String epgApiUrl,
                    final String audioBookApiUrl,
                    final String androidIntegrityApiUrl) {
    // Values are stored exactly as given, with no null or format check, so an empty or malformed
    // string surfaces only where a caller uses it.
    this.baseUrl = baseUrl;
    this.partnerApiUrl = partnerApiUrl;
    this.authUrl = authUrl;
    this.usageStatsUrl = usageStatsUrl;
    this.elisaIdAuthUrl = elisaIdAuthUrl;
    this.elisaIdClientId = elisaIdClientId;
    this.contentApiUrl = contentApiUrl;
    this.viewApiUrl = viewApiUrl;
    this.userAccountApiUrl = userAccountApiUrl;
    this.userPrefsApiUrl = userPrefsApiUrl;
    this.watchableApiUrl = watchableApiUrl;
    this.epgApiUrl = epgApiUrl;
    this.audioBookApiUrl = audioBookApiUrl;
    this.androidIntegrityApiUrl = androidIntegrityApiUrl;
  }

  /**
   * Appends the path to the property value, or to a built-in local default when the property is
   * unset. The path is joined without a separator, so the base must end with a slash; a base
   * ending in a port number, such as ":9000", followed by "backend/" yields ":9000backend/". The
   * STANDIN constant calls this thirteen times while the enum initializes, reading the property on
   * each call. Changing the property afterwards leaves the stored URLs unchanged.
   */
  private static String standIn(String path) {
    return System.getProperty("privirel.standin.url", "http://localhost:8380/") + path;
  }

  public String getAndroidIntegrityApiUrl() {
    return androidIntegrityApiUrl;
  }

  public String getAudioBookApiUrl() {
    return audioBookApiUrl;
  }

  public String getAuthUrl() {
    return authUrl;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getElisaIdAuthUrl() {
    return elisaIdAuthUrl;
  }

  public String getElisaIdClientId() {
    return elisaIdClientId;
  }

  public String getEpgApiUrl() {
    return epgApiUrl;
  }

  public String getPartnerApiUrl() {
    return partnerApiUrl;
  }

  public String getUsageStatsUrl() {
    return usageStatsUrl;
  }

  public String getUserAccountApiUrl() {
    return userAccountApiUrl;
  }

  public String getUserPrefsApiUrl() {
    return userPrefsApiUrl;
  }

  public String getViewApiUrl() {
    return viewApiUrl;
  }

  public String getWatchableApiUrl() {
    return watchableApiUrl;
  }
}
