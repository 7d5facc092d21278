/*
 * Maps product ids to the platforms (mobile, online, smart TV, set-top box) on which each product
 * is usable. The mapping is parsed once with Gson, when the class is loaded, from a JSON list held
 * in the remote config key platform_availability_map. The nested classes mirror the JSON shape
 * Gson fills by field name: productId plus a platforms object whose entries each hold a usable
 * flag. Lookups for unknown ids get a fresh entry with every platform unusable.
 */
package com.welvofen.privirel.ng.ui.subscriptions;

import com.welvofen.privirel.ng.model.RemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import privirel.model.Utility;

public abstract class PlatformAvailabilityUtil {

    public static class Usable {
        boolean usable;

        Usable(boolean usable) {
            this.usable = usable;
        }
    }

    public static class Platforms {
        Usable mobile;
        Usable online;
        Usable smarttv;
        Usable stb;
    }

    public static class Availability {
        long productId;
        Platforms platforms;

        /**
         * Gson uses this no-arg constructor, so an entry without a platforms object keeps these
         * defaults, with all four platforms sharing one unusable flag.
         */
        Availability() {
            this.platforms = new Platforms();
            Usable falseUsable = new Usable(false);
            this.platforms.smarttv = falseUsable;
            this.platforms.stb = falseUsable;
            this.platforms.mobile = falseUsable;
            this.platforms.online = falseUsable;
        }

        public boolean isMobile() {
            return platforms.mobile.usable;
        }

        public boolean isOnline() {
            return platforms.online.usable;
        }

        public boolean isSmarttv() {
            return platforms.smarttv.usable;
        }

        public boolean isStb() {
            return platforms.stb.usable;
        }

        @Override
        public String toString() {
            return "productId " + productId +
                    " online " + isOnline() +
                    " mobile " + isMobile() +
                    " stb " + isStb() +
                    " smarttv " + isSmarttv();
        }
    }

    /**
     * Keyed by productId; when the list holds a product twice, the later entry replaces the
     * earlier one.
     */
    private static HashMap map = new HashMap<Long, Availability>();

    static {
        // Runs once, on first use of the class, so later changes to the config value are not
        // picked up.
        RemoteConfig remoteConfigUtil = RemoteConfig.getInstance();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // Availability objects for the list.
        Type listType = new TypeToken<ArrayList<Availability>>() {
        }.getType();

        // Gson fills in the fields from the JSON list; a missing or empty config value leaves the map
        // empty, an unparsable one makes class loading fail.
        List<Availability> availabilityList = gson.fromJson(remoteConfigUtil.getString("platform_availability_map"), listType);
        if (availabilityList == null) availabilityList = new ArrayList<Availability>();
        for (Availability availability : availabilityList) {
            Utility.Log.d("PlatformAvailabilityUtil", " availability: " + availability);
            map.put(availability.productId, availability);
        }
    }

    /**
     * Never returns null: a known id gets its stored entry, and any other id gets a new default
     * entry that is not added to the map.
     */
    public static Availability getAvailabilityForProductId(long id) {
        Availability availability = (Availability) map.get(id);
        if (availability == null) {
            Utility.Log.d("PlatformAvailabilityUtil", " no availability for: " + id);
            availability = new Availability();
        }
        return availability;
    }
}
