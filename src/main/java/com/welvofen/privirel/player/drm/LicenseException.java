/*
 * Turns a license server reason string into a typed Reason. The message, the localized message and
 * toString all report the Reason's enum name.
 */
package com.welvofen.privirel.player.drm;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;

public class LicenseException extends IOException {

    private final Reason reason;

    LicenseException(final String s) {
        // Takes the first Reason whose msg equals s exactly; a null or unrecognised string falls
        // back to UNKNOWN. Blocking is immediate because the source is a fixed array.
        reason = Observable.fromArray(Reason.values())
                .filter(r -> r.msg.equals(s))
                .first(Reason.UNKNOWN).blockingGet();
    }

    public Reason getReason() {
        return reason;
    }

    /**
     * Uses the enum name, not msg, for example "LicenseException: QUOTA_FULL".
     */
    public String toString() {
        return LicenseException.class.getSimpleName() + ": " + reason.toString();
    }

    @Override
    public String getLocalizedMessage() {
        return toString();
    }

    @Override
    public String getMessage() {
        return toString();
    }

    public enum Reason {
        INVALID_OFFER("invalid_offer"),
        PERIOD_90_DAYS_PENDING("90_days_period_pending"),
        DEVICE_ALREADY_REGISTERED("device_belongs_someone_else"),
        INVALID_DEVICE("invalid_device"),
        QUOTA_FULL("no_quota_left"),
        UNKNOWN("unknown");

        String msg;

        Reason(String msg){
            this.msg = msg;
        }
    }
}
