/*
 * Turns a purchase failure kind into the string resource to show the user. The helper holds no
 * state: callers pass a PurchaseError to getErrorMessage and get back a resource id.
 */
package com.welvofen.privirel.ng.ui.vod;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.welvofen.privirel.R;

abstract public class TvodPurchaseHelper {
    public enum PurchaseError {
        DeviceIdGenerationFailed,
        InvalidPinCode,
        DeviceRegistrationFailed,
        Unknown,
        PlaybackNotPossible,
        CreditCardPaymentError,
        CredibilityFailUnderage,
        CredibilityFailUnderSupervision,
        CredibilityFailUnpaidInvoices,
        CredibilityFailGeneral
    }

    @StringRes
    public static int getErrorMessage(@NonNull PurchaseError error) {
        // Each credibility failure has its own restriction message. DeviceIdGenerationFailed has
        // no case of its own, so it reaches the default branch together with Unknown and gets the
        // generic purchase error.
        switch (error) {
            case DeviceRegistrationFailed:
                return R.string.error_popup_device_registration_failed_short;
            case InvalidPinCode:
                return R.string.purchase_error_invalid_pin;
            case PlaybackNotPossible:
                return R.string.error_popup_playback_not_possible;
            case CreditCardPaymentError:
                return R.string.purchase_error_credit_card_error;
            case CredibilityFailUnderage:
                return R.string.purchase_restricted_age;
            case CredibilityFailUnderSupervision:
                return R.string.purchase_restricted_under_supervision;
            case CredibilityFailUnpaidInvoices:
                return R.string.purchase_restricted_unpaid_invoices;
            case CredibilityFailGeneral:
                return R.string.purchase_restricted_general_credibility;

            // Unknown is listed only for clarity. Any value without its own case, including ones
            // added to the enum later, returns purchase_error_generic.
            case Unknown:         // fallthrough
            default:
                return R.string.purchase_error_generic;
        }
    }
}
