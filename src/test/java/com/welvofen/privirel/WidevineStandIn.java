package com.welvofen.privirel;

import android.media.MediaDrm;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's Widevine module (android.media.MediaDrm is native code that Robolectric
 * doesn't run), registered for all tests in robolectric.properties. Its key request is the content's
 * init data (the app posts it to the licence server); it keeps the licence the server answered
 * (offline ones under a key set id, as the device's storage does), and tells how long a licence
 * has left from the "expires" time the stand-in server writes into it. Decrypting is not done.
 */
@Implements(MediaDrm.class)
public class WidevineStandIn {
    /**
     * Static, so offline licences outlive one MediaDrm instance as the device's storage does;
     * concurrent, since instances may run on different threads. Ids are keyed as Base64 because
     * arrays compare by identity.
     */
    private static final Map<String, byte[]> offlineLicences = new ConcurrentHashMap<>();

    private final Map<String, byte[]> sessionLicences = new HashMap<>();
    private final Map<String, Integer> keyTypes = new HashMap<>();

    private static String key(byte[] id) {
        return Base64.getEncoder().encodeToString(id);
    }

    @Implementation
    protected byte[] openSession() {
        // A random UUID's text, so every session id and key set id is distinct.
        return UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        sessionLicences.remove(key(sessionId));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        // Kept until the response for this scope arrives.
        keyTypes.put(key(scope), keyType);
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        // Without init data, as for a release, the scope itself is sent; for a release that scope
        // is the key set id.
        ReflectionHelpers.setField(request, "mData", init == null ? scope : init);
        // An empty default URL: the app posts to its own licence server.
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", keyType == MediaDrm.KEY_TYPE_RELEASE
                ? MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE : MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) {
        // Removed, so each request's type is used once; a response without a request counts as a
        // streaming one.
        Integer keyType = keyTypes.remove(key(scope));
        if (keyType != null && keyType == MediaDrm.KEY_TYPE_RELEASE) {
            // For a release the scope is the key set id, whose stored licence is dropped; there is
            // no key set id to return.
            offlineLicences.remove(key(scope));
            return null;
        }
        sessionLicences.put(key(scope), response);
        if (keyType == null || keyType != MediaDrm.KEY_TYPE_OFFLINE) {
            // A streaming licence is held only in the session and returns an empty array.
            return new byte[0];
        }
        byte[] keySetId = openSession();
        // The same licence is kept both in the session and under the new key set id.
        offlineLicences.put(key(keySetId), response);
        return keySetId;
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        byte[] licence = offlineLicences.get(key(keySetId));
        if (licence == null) {
            // An unknown key set id throws, like a licence missing from the device's storage.
            throw new IllegalArgumentException("no offline licence with this key set id");
        }
        sessionLicences.put(key(sessionId), licence);
    }

    @Implementation
    protected void removeKeys(byte[] sessionId) {
        sessionLicences.remove(key(sessionId));
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        JsonObject licence = JsonParser.parseString(new String(sessionLicences.get(key(sessionId)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        // The licence must be JSON with "expires" in epoch milliseconds. Example: expiring 90 500
        // ms from now gives 90 seconds; an expired licence gives 0, never a negative value.
        long left = Math.max(0, (licence.get("expires").getAsLong() - Instant.now().toEpochMilli()) / 1000);
        HashMap<String, String> status = new HashMap<>();
        status.put("LicenseDurationRemaining", String.valueOf(left));
        status.put("PlaybackDurationRemaining", String.valueOf(left));
        return status;
    }
}
