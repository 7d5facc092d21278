package privirel.ng.data.consents;

/**
 * Types of consents that can be requested and represented.
 */

public enum ConsentType {
    /**
     * Constant names are lowercase, likely so they match the raw strings used elsewhere.
     */
    general,
    registration
}
