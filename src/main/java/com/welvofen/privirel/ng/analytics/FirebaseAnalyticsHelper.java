/*
 * Builds Firebase Analytics events from app data: a token split across two parameters, a recorded
 * program, and the account's service types. Each method fills a Bundle and sends it through the
 * application's shared FirebaseAnalytics instance.
 */
package com.welvofen.privirel.ng.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.AccountInformation;
import privirel.ng.data.RestProgram;

public abstract class FirebaseAnalyticsHelper {

    public static void logFirebaseInstanceIdToken(String token, Long credentialId) {
        Bundle bundle = new Bundle();
        // The token must have at least 100 characters, or substring throws. The first 100 go here
        // and the remainder goes in the end parameter. A null credentialId fails when it is
        // unboxed for putLong.
        bundle.putString("instance_id_token_start", token.substring(0, 100));
        bundle.putString("instance_id_token_end", token.substring(100, token.length()));
        bundle.putLong("entertainment_credentials", credentialId);
        PrivirelApplication.getInstance().getFirebaseAnalytics().logEvent("log_firebase_token", bundle);
    }

    public static void logProgramRecordEvent(RestProgram program, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("program_id", program.getId());
        bundle.putString("program_name", program.getName());
        bundle.putString("recording_type", type);
        PrivirelApplication.getInstance().getFirebaseAnalytics().logEvent("program_record", bundle);
    }

    public static void logServicesEvent(AccountInformation info) {
        if (info == null) {
            return;
        }
        AccountInformation.RestService[] restServices = info.getServices();
        if (restServices == null) {
            // Service list not found
            return;
        }
        List<Bundle> bundles = new ArrayList<>();
        Bundle bundle = new Bundle();
        // Each non-empty type becomes a boolean key. Types are cut to 40 characters in the service
        // object itself, so two types sharing those characters can collapse into one key.
        for (AccountInformation.RestService rs: restServices) {
            if(TextUtils.isEmpty(rs.type)) {
                continue;
            }
            if (rs.type.length() > 40) {
                rs.type = rs.type.substring(0, 40);
            }
            if (!bundle.containsKey(rs.type)) {
                bundle.putBoolean(rs.type, true);
            }
            // Split the services into events of at most 25 parameters
            if (bundle.size() == 25) {
                // A full bundle is queued and a new one started, so 30 distinct types yield events
                // of 25 and 5 parameters. The duplicate check covers only the current bundle.
                bundles.add(bundle);
                bundle = new Bundle();
            }
        }
        if (!bundle.isEmpty()) {
            bundles.add(bundle);
        }

        for(Bundle serviceBundle: bundles) {
            PrivirelApplication.getInstance().getFirebaseAnalytics().logEvent("services", serviceBundle);
        }
    }
}
