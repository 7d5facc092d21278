/*
 * Process-wide holder of the signed-in account: credentials, auth token, parsed account
 * information, a per-install UUID and a session counter. The constructor loads each of these once
 * from its own private SharedPreferences file. After that the in-memory fields are the source of
 * truth, and every setter writes straight back to disk. Query methods such as useNetPvr,
 * isStronglyAuthenticated and getEntertainmentCredentialsId read only the cached account
 * information, so they reflect whatever setAccountV2Information last stored.
 */
package privirel.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.welvofen.privirel.ng.analytics.FirebaseAnalyticsHelper;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.UUID;

import privirel.ng.data.AccountInformation;
import privirel.ng.data.Credentials;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.restapi.RestAPI;

public class CredentialManager {
    private static final String TAG = CredentialManager.class.getSimpleName();
    private static final String PREFERENCE_ACCOUNT_V2_INFORMATION = "ACCOUNT_V2_INFORMATION";
    private static final String PREFERENCE_ACCOUNT_V2_INFORMATION_KEY = "ACCOUNT_V2_INFORMATION";
    private static final String PREFERENCE_APPLICATION_INSTANCE_UUID = "APPLICATION_INSTANCE_UUID";
    private static final String PREFERENCE_APPLICATION_INSTANCE_UUID_KEY = "APPLICATION_INSTANCE_UUID";
    private static final String PREFERENCE_AUTHENTICATION_NAME = "AUTHENTICATION";
    private static final String PREFERENCE_CREDENTIALS_NAME = "CREDENTIALS";
    private static final String PREFERENCE_USER_SESSION_COUNTER = "USER_SESSION_COUNT";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CredentialManager mInstance;
    private Authentication mAuthentication;
    private Context mContext;
    private Credentials mCredentials;
    private AccountInformation accountV2Information;
    /**
     * Fixed per install: generated once when no stored value exists, then reused on every later
     * start; getDeviceId falls back to it when the platform id is missing.
     */
    private final String mApplicationInstanceUUID;

    private int userSessionCount;

    /**
     * Only the application context is kept, so the singleton does not hold on to the caller's
     * context.
     */
    private CredentialManager(Context context) {
        mContext = context.getApplicationContext();

        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_CREDENTIALS_NAME, Context.MODE_PRIVATE);
        if (preferences.contains("USER")) {
            String username = preferences.getString("USER", null);
            String password = preferences.getString("PASSWORD", null);
            String server = preferences.getString("SERVER", null);
            // TYPE holds an enum ordinal written by storeCredentials. A missing value defaults to
            // 0, the first constant, and reordering CredentialsType would change which type a
            // stored login restores to.
            Credentials.CredentialsType type = Credentials.CredentialsType.values()[preferences.getInt("TYPE", 0)];
            mCredentials = new Credentials(username, password, null, type, server);
        }

        preferences = mContext.getSharedPreferences(PREFERENCE_AUTHENTICATION_NAME, Context.MODE_PRIVATE);
        // A token is restored only when all three required keys exist; the refresh token is
        // optional and may load as null.
        if (preferences.contains("ACCESS_TOKEN") && preferences.contains("CREATED") && preferences.contains("EXPIRES_IN")) {
            String accessToken = preferences.getString("ACCESS_TOKEN", null);
            Date created = new Date(preferences.getLong("CREATED", 0L));
            int expiresIn = preferences.getInt("EXPIRES_IN", 0);
            String refreshToken = preferences.getString("REFRESH_TOKEN", null);
            mAuthentication = new Authentication(accessToken, created, expiresIn, refreshToken);
        }

        preferences = mContext.getSharedPreferences(PREFERENCE_ACCOUNT_V2_INFORMATION, Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder().create();
        if (preferences.contains(PREFERENCE_ACCOUNT_V2_INFORMATION_KEY)) {
            String json = preferences.getString(PREFERENCE_ACCOUNT_V2_INFORMATION_KEY, null);
            if (json != null) {
                try {
                    // A stored JSON string that no longer fits AccountInformation is logged and
                    // skipped, which leaves the field null instead of failing construction.
                    accountV2Information = gson.fromJson(json, AccountInformation.class);
                } catch (Exception ex) {
                    Utility.Log.e(TAG, "CredentialManager: accountV2=%s", ex, json);
                }
            }
        }

        // Read or create the application instance UUID
        preferences = mContext.getSharedPreferences(PREFERENCE_APPLICATION_INSTANCE_UUID, Context.MODE_PRIVATE);
        String uuid = null;
        if (preferences.contains(PREFERENCE_APPLICATION_INSTANCE_UUID_KEY)) {
            uuid = preferences.getString(PREFERENCE_APPLICATION_INSTANCE_UUID_KEY, null);
        }
        if (uuid != null) {
            mApplicationInstanceUUID = uuid;
        } else {
            // On first run, or after the preference was cleared, the new UUID is stored at once so
            // the next start reads the same value.
            mApplicationInstanceUUID = UUID.randomUUID().toString();
            storeApplicationInstanceUUID();
        }

        userSessionCount = mContext.getSharedPreferences(PREFERENCE_USER_SESSION_COUNTER, Context.MODE_PRIVATE).getInt(PREFERENCE_USER_SESSION_COUNTER, 0);
    }

    /**
     * The first caller's context fixes the instance; later calls ignore their argument and return
     * the same object.
     */
    public static CredentialManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CredentialManager(context);
        }
        return mInstance;
    }

    private void storeAccountV2Information() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_ACCOUNT_V2_INFORMATION, Context.MODE_PRIVATE).edit();
        if (accountV2Information != null) {
            Gson gson = new GsonBuilder().create();
            editor.putString(PREFERENCE_ACCOUNT_V2_INFORMATION_KEY, gson.toJson(accountV2Information));
        } else {
            // Clearing the whole file removes the key, so on the next start the constructor finds
            // nothing and leaves accountV2Information null.
            editor.clear();
        }
        // commit writes synchronously, so the data is on disk before the setter returns.
        editor.commit();
    }

    private void storeApplicationInstanceUUID() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_APPLICATION_INSTANCE_UUID, Context.MODE_PRIVATE).edit();
        if (mApplicationInstanceUUID != null) {
            editor.putString(PREFERENCE_APPLICATION_INSTANCE_UUID_KEY, mApplicationInstanceUUID);
        } else {
            editor.clear();
        }
        editor.commit();
    }

    private void storeAuthentication() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_AUTHENTICATION_NAME, Context.MODE_PRIVATE).edit();
        if (mAuthentication != null) {
            editor.putString("ACCESS_TOKEN", mAuthentication.getAccessToken());
            // getCreated must be non-null here; it is stored as epoch milliseconds, and the
            // constructor reads it back into a Date.
            editor.putLong("CREATED", mAuthentication.getCreated().getTime());
            editor.putInt("EXPIRES_IN", mAuthentication.getExpiresIn());
            editor.putString("REFRESH_TOKEN", mAuthentication.getRefreshToken());
        } else {
            editor.clear();
        }
        editor.commit();
    }

    private void storeCredentials() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_CREDENTIALS_NAME, Context.MODE_PRIVATE).edit();
        // Privirel credentials are kept only with a password; other types need just a username.
        if (mCredentials != null
                && mCredentials.getUsername() != null
                && (mCredentials.getPassword() != null || mCredentials.getType() != Credentials.CredentialsType.Privirel)) {
            Utility.Log.d(TAG, "storeCredentials() storing");
            editor.putString("USER", mCredentials.getUsername());
            editor.putInt("TYPE", mCredentials.getType().ordinal());
            editor.putString("SERVER", mCredentials.getServer());
            // The password is always written as null, so a restored Privirel login has no password.
            editor.putString("PASSWORD", null);
        } else {
            Utility.Log.d(TAG, "storeCredentials() clearing");
            editor.clear();
        }
        editor.commit();
    }

    private void storeSessionCount() {
        // apply persists in the background, unlike the commit used by the other store methods.
        mContext.getSharedPreferences(PREFERENCE_USER_SESSION_COUNTER, Context.MODE_PRIVATE).edit().putInt(PREFERENCE_USER_SESSION_COUNTER, userSessionCount).apply();
    }

    /**
     * Each setter receives null and so clears its own preference file; setCredentials(null) also
     * marks onboarding completed.
     */
    public void clearAccountData() {
        Utility.Log.v(TAG, "clearAccountData");
        setCredentials(null);
        setAuthentication(null);
        setAccountV2Information(null);
        userSessionCount = 0;
        storeSessionCount();
    }

    public AccountInformation getAccountV2Information() {
        return accountV2Information;
    }

    public Authentication getAuthentication() {
        return mAuthentication;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public String getDeviceId() {
        // ANDROID_ID is preferred. When the platform returns null, the per-install UUID is used
        // instead, so the id stays stable for this install either way.
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            Utility.Log.d(TAG, String.format("AndroidId not found, using app instance UUID: %1$s", mApplicationInstanceUUID));
            deviceId = mApplicationInstanceUUID;
        } else {
            Utility.Log.d(TAG, String.format("AndroidId: %1$s", deviceId));
        }
        return deviceId;
    }
    public Long getEntertainmentCredentialsId() {
        Long id = null;
        if (accountV2Information != null
                && accountV2Information.getUserInfo() != null
                && accountV2Information.getUserInfo().entertainmentCredentials != null) {
            // Returns null when the account information, its user info or the entertainment
            // credentials are absent.
            id = accountV2Information.getUserInfo().entertainmentCredentials.entertainmentCredentialsId;
        }
        return id;
    }

    public int getUserSessionCount() {
        return userSessionCount;
    }

    public boolean hasCredentials() {
        return mCredentials != null;
    }

    /**
     * True when the account info lists a Viaplay service (either level).
     */
    public boolean hasViaplay() {
        // Compares each service type string with the toString of the two product service ids; a
        // null list or no match gives false.
        if (accountV2Information != null && accountV2Information.getServices() != null) {
            for (AccountInformation.RestService service : accountV2Information.getServices()) {
                if (RestAPI.ProductServiceId.Viaplaytm.toString().equals(service.type)
                        || RestAPI.ProductServiceId.Viaplaygold.toString().equals(service.type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void increaseUserSessionCount() {
        userSessionCount++;
        storeSessionCount();
    }

    /**
     * Defined as the negation of useNetPvr, so a user without credentials counts as basic.
     */
    public boolean isBasicUser() {
        return !useNetPvr();
    }

    /**
     * Requires stored credentials as well as a strongly-authenticated flag in the account
     * information; if either is missing the result is false.
     */
    public boolean isStronglyAuthenticated() {
        return hasCredentials() && accountV2Information != null
                && accountV2Information.getAuthentication() != null
                && accountV2Information.getAuthentication().stronglyAuthenticated;
    }

    public void setAccountV2Information(AccountInformation accountInfo) {
        // The analytics event is logged before the field changes, including when accountInfo is
        // null.
        FirebaseAnalyticsHelper.logServicesEvent(accountInfo);

        accountV2Information = accountInfo;
        storeAccountV2Information();
    }

    public void setAuthentication(Authentication authentation) {
        mAuthentication = authentation;
        storeAuthentication();
    }

    /**
     * Any credential change, including clearing, restarts the session count at 0 and marks
     * onboarding completed.
     */
    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
        storeCredentials();
        userSessionCount = 0;
        storeSessionCount();
        SettingsUtil.setOnboardingCompleted(mContext);
    }

    /**
     * True only when credentials exist and the account information carries a non-null netpvr
     * entry; the entry's contents are not inspected.
     */
    public boolean useNetPvr() {
        boolean netpvr = false;
        if (mCredentials != null) {
            if (accountV2Information != null && accountV2Information.getNetpvr() != null) {
                netpvr = true;
            }
        }
        return netpvr;
    }
}
