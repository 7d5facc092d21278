/*
 * Stand-in for Google Analytics' ecommerce product action (see GoogleAnalytics).
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    private final Map<String, String> fields = new HashMap<>();

    public Map<String, String> build() {
        return new HashMap<>(fields);
    }
}
