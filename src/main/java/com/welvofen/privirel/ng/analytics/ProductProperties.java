/*
 * Holds a product's id, name and type, set once by the constructor and never changed afterward.
 * None of the three is checked for null, and all travel with the object when it is serialized.
 */
package com.welvofen.privirel.ng.analytics;

import java.io.Serializable;

/**
 * The watchable a purchase is made for, as analytics reports it.
 */
public class ProductProperties implements Serializable {
    private final String id;
    private final String name;
    private final String type;

    public ProductProperties(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
