/*
 * Three possible outcomes of an integrity check: OK, ERROR or CLOCK_ERROR.
 */
package com.welvofen.privirel.player;

public enum IntegrityResult {
    OK,
    ERROR,
    CLOCK_ERROR
}
