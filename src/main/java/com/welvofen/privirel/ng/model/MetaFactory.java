/*
 * Keeps a fixed table of program library metadata for Play, Sport, Katsomo and HBO, and looks
 * entries up by category id, product id or service id string. A single instance is created on the
 * first lookup. Its constructor registers it on the default EventBus and fills the table with
 * prepare(), and every RemoteConfigChangedEvent rebuilds the table. Each entry is built with a
 * private builder that supplies defaults, then filed into up to three maps that all point to the
 * same MetaProgramLibrary object. The static lookup methods are the only public entry points and
 * return null for unknown keys.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.restapi.RestAPI;

public class MetaFactory {

    /**
     * Null until getInstance() first runs and never cleared afterwards, so the instance and its
     * EventBus registration last for the rest of the process.
     */
    private static MetaFactory instance = null;

    /**
     * The maps are raw types, so each lookup casts its result to MetaProgramLibrary. This map and
     * the product map are keyed by boxed Long ids.
     */
    private Map svodCategoryIdAsKey;
    private Map svodProductIdAsKey;
    /**
     * Keyed by svodServiceId.toString(). Play has no service id and is not put here, so it cannot
     * be found by service.
     */
    private Map svodServiceIdAsKey;

    /**
     * Metadata for one program library: the ids that tie it to a backend product, category and
     * service, resource ids for its names, texts and logo, and banner, view page and purchase-link
     * keys. All fields are final except productDescription and enabled. prepare() hands out the
     * same object through every map, so a change to either field is seen by all lookups until the
     * next rebuild.
     */
    public static class MetaProgramLibrary {
        public final long svodProductId;
        public final long svodCategoryId;
        public final int nameResId;
        public final int sectionNameResId;
        public final boolean seasonsAsSubCategories;
        public final int ordinal;
        public final int theme;
        public final String dimensionContentSource;
        public final int descriptionResId;
        /**
         * Not set by the constructor, so it stays null until other code assigns it.
         */
        public String productDescription = null;
        public final int greetingResId;
        public final String originalSeriesBannerName;
        public final String bannerApiName;
        public final RestAPI.ProductServiceId svodServiceId;
        public final int unsubscribedAdText;
        public final int vodDetailsLogoResId;
        public final boolean partnerLibrary;
        public final int httpLink;
        public final String purchaseLinkRemoteConfigKey;
        public final String viewPage;
        public boolean enabled;
        public final PrivirelApplication.ContentCategory contentCategory;

        /**
         * The parameter order differs from the field order: svodServiceId comes fifth, and the
         * name resource arrives as resId. Callers must follow this list, not the field list, and
         * createMetaProgramLibrary() is the caller in this class.
         */
        public MetaProgramLibrary(
                long svodProductId,
                long svodCategoryId,
                int resId,
                int sectionNameResId,
                RestAPI.ProductServiceId svodServiceId,
                int ordinal,
                int theme,
                boolean seasonsAsSubCategories,
                String dimensionContentSource,
                int descriptionResId,
                String originalSeriesBannerName,
                String bannerApiName,
                int greetingResId,
                int unsubscribedAdText,
                int vodDetailsLogoResId,
                boolean partnerLibrary,
                int httpLink,
                String purchaseLinkRemoteConfigKey,
                boolean isEnabled,
                String viewPage,
                PrivirelApplication.ContentCategory category
        ) {
            this.svodProductId = svodProductId;
            this.svodCategoryId = svodCategoryId;
            this.nameResId = resId;
            this.sectionNameResId = sectionNameResId;
            this.svodServiceId = svodServiceId;
            this.ordinal = ordinal;
            this.theme = theme;
            this.seasonsAsSubCategories = seasonsAsSubCategories;
            this.dimensionContentSource = dimensionContentSource;
            this.bannerApiName = bannerApiName;
            this.descriptionResId = descriptionResId;
            this.originalSeriesBannerName = originalSeriesBannerName;
            this.greetingResId = greetingResId;
            this.unsubscribedAdText = unsubscribedAdText;
            this.vodDetailsLogoResId = vodDetailsLogoResId;
            this.partnerLibrary = partnerLibrary;
            this.httpLink = httpLink;
            this.purchaseLinkRemoteConfigKey = purchaseLinkRemoteConfigKey;
            this.enabled = isEnabled;
            this.viewPage = viewPage;
            this.contentCategory = category;
        }
    }

    /**
     * Fluent builder: each setter stores one value and returns the builder so calls can chain, and
     * createMetaProgramLibrary() copies the current values into a new MetaProgramLibrary. A field
     * left unset keeps its default below, so a build names only the values that differ.
     */
    private static class MetaProgramLibraryBuilder {
        private long svodProductId;
        private long svodCategoryId;
        private PrivirelApplication.ContentCategory contentCategory;
        private int nameResId;
        private int sectionNameResId;
        /**
         * Stays null unless set. prepare() calls toString() on it for each library it files by
         * service, so only libraries given a service id are filed there.
         */
        private RestAPI.ProductServiceId svodServiceId = null;
        private int ordinal;
        /**
         * theme has no setter, so every library built here gets this style. The same holds for
         * originalSeriesBannerName (null), unsubscribedAdText (0) and httpLink (0).
         */
        private int theme = R.style.Theme_ElisaPrivirelTablet_NoActionBar;
        private boolean seasonsAsSubCategories;
        private String dimensionContentSource;
        private int descriptionResId;
        private String originalSeriesBannerName = null;
        private String bannerApiName = null;
        /**
         * Falls back to the generic empty-library greeting; only HBO sets its own greeting in
         * prepare().
         */
        private int greetingResId = R.string.program_library_empty_greeting;
        private int unsubscribedAdText = 0;
        private int vodDetailsLogoResId = 0;
        private boolean partnerLibrary = false;
        private int httpLink = 0;
        private String purchaseLinkRemoteConfigKey = null;
        /**
         * Libraries start enabled; Play is the one entry prepare() turns off.
         */
        private boolean enabled = true;
        /**
         * viewPage, contentCategory and dimensionContentSource have no default and stay null when
         * not set. Play and Katsomo are built without a view page.
         */
        private String viewPage;

        public MetaProgramLibraryBuilder setSvodProductId(long svodProductId) {
            this.svodProductId = svodProductId;
            return this;
        }

        public MetaProgramLibraryBuilder setSvodCategoryId(long svodCategoryId) {
            this.svodCategoryId = svodCategoryId;
            return this;
        }

        public MetaProgramLibraryBuilder setContentCategory(PrivirelApplication.ContentCategory category) {
            this.contentCategory = category;
            return this;
        }

        public MetaProgramLibraryBuilder setNameResId(int nameResId) {
            this.nameResId = nameResId;
            return this;
        }

        public MetaProgramLibraryBuilder setSectionNameResId(int sectionNameResId) {
            this.sectionNameResId = sectionNameResId;
            return this;
        }

        public MetaProgramLibraryBuilder setSvodServiceId(RestAPI.ProductServiceId serviceId) {
            this.svodServiceId = serviceId;
            return this;
        }

        public MetaProgramLibraryBuilder setSeasonsAsSubCategories(boolean seasonsAsSubCategories) {
            this.seasonsAsSubCategories = seasonsAsSubCategories;
            return this;
        }

        public MetaProgramLibraryBuilder setOrdinal(int ordinal) {
            this.ordinal = ordinal;
            return this;
        }

        public MetaProgramLibraryBuilder setDimensionContentSource(String dimensionContentSource) {
            this.dimensionContentSource = dimensionContentSource;
            return this;
        }

        public MetaProgramLibraryBuilder setDescriptionResId(int descriptionResId) {
            this.descriptionResId = descriptionResId;
            return this;
        }

        public MetaProgramLibraryBuilder setBannerApiName(String bannerApiName) {
            this.bannerApiName = bannerApiName;
            return this;
        }

        public MetaProgramLibraryBuilder setGreetingResId(int greetingResId) {
            this.greetingResId = greetingResId;
            return this;
        }

        public MetaProgramLibraryBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public MetaProgramLibraryBuilder setVodDetailsLogoResId(int logoResId) {
            this.vodDetailsLogoResId = logoResId;
            return this;
        }

        public MetaProgramLibraryBuilder setPurchaseLinkRemoteConfigKey(String key) {
            this.purchaseLinkRemoteConfigKey = key;
            return this;
        }

        public MetaProgramLibraryBuilder setPartnerLibrary(boolean partnerLibrary) {
            this.partnerLibrary = partnerLibrary;
            return this;
        }

        public MetaProgramLibraryBuilder setViewPage(String key) {
            this.viewPage = key;
            return this;
        }

        public MetaProgramLibraryBuilder() {
        }

        /**
         * Several arguments are ints, so two resource ids swapped here would still compile but
         * mislabel the library; keep this list aligned with the constructor's parameter order.
         */
        public MetaProgramLibrary createMetaProgramLibrary() {
            return new MetaProgramLibrary(svodProductId, svodCategoryId, nameResId, sectionNameResId, svodServiceId, ordinal, theme,
                                          seasonsAsSubCategories, dimensionContentSource, descriptionResId, originalSeriesBannerName,
                                          bannerApiName, greetingResId, unsubscribedAdText, vodDetailsLogoResId, partnerLibrary, httpLink,
                                          purchaseLinkRemoteConfigKey, enabled, this.viewPage, this.contentCategory);
        }
    }

    /**
     * Registration must happen for onRemoteConfigChanged() to be called. Nothing here unregisters
     * the instance, so it keeps receiving events.
     */
    private MetaFactory() {
        EventBus.getDefault().register(this);
        prepare();
    }

    /**
     * EventBus delivers an event to higher-priority subscribers of the same thread mode first.
     * With priority 100, lower-priority handlers of this event that look up metadata see the
     * rebuilt maps. The event's contents are not read: any config change triggers a full rebuild.
     */
    @Subscribe(priority = 100)
    public void onRemoteConfigChanged(RemoteConfig.RemoteConfigChangedEvent event) {
        prepare();
    }

    /**
     * The first call constructs the instance, which registers it and fills the maps. Later calls
     * return that same object.
     */
    private static MetaFactory getInstance() {
        if (instance == null) {
            instance = new MetaFactory();
        }

        return instance;
    }

    /**
     * Starts from three new empty maps and adds each library in turn. A rebuild therefore replaces
     * every earlier object, along with any changes made to their enabled or productDescription
     * fields. Each library goes into the product and category maps under its own ids, and into the
     * service map only when it has a service id.
     */
    private void prepare() {
        svodCategoryIdAsKey = new HashMap();
        svodProductIdAsKey = new HashMap();
        svodServiceIdAsKey = new HashMap();

        // Play uses the same value for its product and category ids and has no service id, so only
        // the first two maps can find it. It is the only entry built disabled.
        MetaProgramLibrary metaPlay = new MetaProgramLibraryBuilder().setSvodProductId(9223372036854775804L)
                                                                     .setSvodCategoryId(9223372036854775804L)
                                                                     .setContentCategory(PrivirelApplication.ContentCategory.Play)
                                                                     .setNameResId(R.string.program_library_play)
                                                                     .setSectionNameResId(R.string.program_library_play)
                                                                     .setOrdinal(2)
                                                                     .setSeasonsAsSubCategories(false)
                                                                     .setDimensionContentSource("play")
                                                                     .setDescriptionResId(R.string.play_info_description)
                                                                     .setEnabled(false)
                                                                     .createMetaProgramLibrary();
        svodProductIdAsKey.put(metaPlay.svodProductId, metaPlay);
        svodCategoryIdAsKey.put(metaPlay.svodCategoryId, metaPlay);

        // Sport is filed under the same number in the product and category maps, and its service
        // id also places it in the service map. It carries a view page and a purchase-link remote
        // config key.
        MetaProgramLibrary metaTv3 = new MetaProgramLibraryBuilder().setSvodProductId(9223372036854775803L)
                                                                    .setSvodCategoryId(9223372036854775803L)
                                                                    .setViewPage("static://sport")
                                                                    .setContentCategory(PrivirelApplication.ContentCategory.Sport)
                                                                    .setNameResId(R.string.program_library_sport)
                                                                    .setSectionNameResId(R.string.program_library_sport)
                                                                    .setSvodServiceId(RestAPI.ProductServiceId.Sport)
                                                                    .setOrdinal(3)
                                                                    .setSeasonsAsSubCategories(false)
                                                                    .setDimensionContentSource("sport")
                                                                    .setDescriptionResId(R.string.program_library_sport_description)
                                                                    .setPurchaseLinkRemoteConfigKey("purchase_link_sport")
                                                                    .createMetaProgramLibrary();
        svodProductIdAsKey.put(metaTv3.svodProductId, metaTv3);
        svodCategoryIdAsKey.put(metaTv3.svodCategoryId, metaTv3);
        // toString() is called on the service id, so this line depends on setSvodServiceId above.
        // That string form is what serviceIdToProgramLibraryMetaData() must be given.
        svodServiceIdAsKey.put(metaTv3.svodServiceId.toString(), metaTv3);

        // Katsomo (Ruutu), the partner library of tab 5: its content is shown from the Katsomo
        // catalogue and played in the partner's own app.
        MetaProgramLibrary metaKatsomo = new MetaProgramLibraryBuilder().setSvodProductId(9223372036854775806L)
                                                                        .setSvodCategoryId(9223372036854775806L)
                                                                        .setContentCategory(PrivirelApplication.ContentCategory.Ruutu)
                                                                        .setNameResId(R.string.tab_katsomo)
                                                                        .setSectionNameResId(R.string.tab_katsomo)
                                                                        .setSvodServiceId(RestAPI.ProductServiceId.RUUTUPLUS)
                                                                        .setOrdinal(4)
                                                                        .setSeasonsAsSubCategories(true)
                                                                        .setDimensionContentSource("katsomo")
                                                                        .setDescriptionResId(R.string.program_library_katsomo_description)
                                                                        .setPartnerLibrary(true)
                                                                        .createMetaProgramLibrary();
        // Katsomo is the only entry marked as a partner library. It and HBO are the two with
        // seasonsAsSubCategories set.
        svodProductIdAsKey.put(metaKatsomo.svodProductId, metaKatsomo);
        svodCategoryIdAsKey.put(metaKatsomo.svodCategoryId, metaKatsomo);
        svodServiceIdAsKey.put(metaKatsomo.svodServiceId.toString(), metaKatsomo);

        // HBO is the one entry whose product id (2171) and category id (426) differ, so each
        // lookup must use the matching kind of id. It also sets a banner API name, its own
        // greeting and a details logo.
        MetaProgramLibrary metaHBO = new MetaProgramLibraryBuilder().setSvodProductId(2171L)
                                                                    .setSvodCategoryId(426L)
                                                                    .setContentCategory(PrivirelApplication.ContentCategory.Hbo)
                                                                    .setNameResId(R.string.program_library_hbo)
                                                                    .setSectionNameResId(R.string.search_tab_hbo)
                                                                    .setSvodServiceId(RestAPI.ProductServiceId.HBO)
                                                                    .setOrdinal(5)
                                                                    .setSeasonsAsSubCategories(true)
                                                                    .setDimensionContentSource("hbo")
                                                                    .setDescriptionResId(R.string.program_library_hbo_description)
                                                                    .setBannerApiName("mobile.hbolandingpage")
                                                                    .setGreetingResId(R.string.program_library_hbo_greeting)
                                                                    .setVodDetailsLogoResId(R.drawable.logo_hbo_nordic)
                                                                    .setPurchaseLinkRemoteConfigKey("purchase_link_hbo")
                                                                    .setViewPage("static://hbo")
                                                                    .createMetaProgramLibrary();
        svodProductIdAsKey.put(metaHBO.svodProductId, metaHBO);
        svodCategoryIdAsKey.put(metaHBO.svodCategoryId, metaHBO);
        svodServiceIdAsKey.put(metaHBO.svodServiceId.toString(), metaHBO);
    }

    /**
     * Gets the singleton, creating it on first use, then returns the library filed under this
     * category id, or null. The long is boxed to Long and so matches the map's keys. For example,
     * 426 gives HBO, but 2171 gives null here because that is HBO's product id.
     */
    public static MetaProgramLibrary categoryIdToProgramLibraryMetaData(long svodCategoryId) {
        MetaFactory mf = MetaFactory.getInstance();
        return mf.svodCategoryIdAsKey.containsKey(svodCategoryId) ? (MetaProgramLibrary) mf.svodCategoryIdAsKey.get(svodCategoryId) : null;
    }

    /**
     * Looks up by product id instead: 2171 gives HBO and 426 gives null. Play, Sport and Katsomo
     * have equal product and category ids, so for them both methods return the same object.
     */
    public static MetaProgramLibrary productIdToProgramLibraryMetaData(long svodProductId) {
        MetaFactory mf = MetaFactory.getInstance();
        return mf.svodProductIdAsKey.containsKey(svodProductId) ? (MetaProgramLibrary) mf.svodProductIdAsKey.get(svodProductId) : null;
    }

    /**
     * The key must be a ProductServiceId's string form, as made by toString() in prepare(). A null
     * or unknown string gives null, and Play cannot be reached this way.
     */
    public static MetaProgramLibrary serviceIdToProgramLibraryMetaData(String svodServiceId) {
        MetaFactory mf = MetaFactory.getInstance();
        return mf.svodServiceIdAsKey.containsKey(svodServiceId) ? (MetaProgramLibrary) mf.svodServiceIdAsKey.get(svodServiceId) : null;
    }
}
