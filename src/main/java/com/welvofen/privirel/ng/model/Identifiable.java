package com.welvofen.privirel.ng.model;

/**
 * Interface for objects which have an ID (i.e. can be identified).
 */
public interface Identifiable {

    /**
     * Returns the identifier of this object
     *
     * @return Identifier of this object
     */
    String getId();

}
