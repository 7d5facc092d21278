package com.welvofen.privirel.player.drm;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import privirel.model.Utility;

/**
 * A {@link MediaDrmCallback} that provides keys from a http data source.
 */
public class DrmTodayMediaDrmCallback implements MediaDrmCallback {
    /**
     * Fetches DRM licenses by POSTing the key request and decoding the base64 "license" field from
     * the JSON response. It adds the x-dt custom-data and auth-token headers when the caller has
     * not already set them.
     */
    private static final String TAG = DrmTodayMediaDrmCallback.class.getSimpleName();

    private static final String ERROR_RESPONSE_REASON = "x-dt-error-message";
    private static final String MERCHANT_METADATA_HEADER = "x-dt-custom-data";
    private static final String UPFRONT_AUTH_TOKEN_HEADER = "x-dt-auth-token";

    private static final String MERCHANT_KEY_USERID = "userId";
    private static final String MERCHANT_KEY_SESSIONID = "sessionId";
    private static final String MERCHANT_KEY_MERCHANT = "merchant";

    private final HttpDataSource.Factory dataSourceFactory;
    private final Map<String, String> keyRequestProperties;

    private String customData;
    private String defaultLicenseServerUrl;
    private String token;
    private Merchant merchant;

    /**
     * @param dataSourceFactory A factory from which to obtain {@link HttpDataSource} instances.
     */
    public DrmTodayMediaDrmCallback(HttpDataSource.Factory dataSourceFactory) {
        this(null, dataSourceFactory, null);
    }

    /**
     * @param defaultLicenseServerUrl The default license server URL. Used for key requests that
     *                                do not specify their own license server URL.
     * @param dataSourceFactory       A factory from which to obtain {@link HttpDataSource} instances.
     */
    public DrmTodayMediaDrmCallback(String defaultLicenseServerUrl, HttpDataSource.Factory dataSourceFactory) {
        this(defaultLicenseServerUrl, dataSourceFactory, null);
    }

    /**
     * @param defaultLicenseServerUrl  The default license server URL. Used for key requests that
     *                                 do not specify their own license server URL.
     * @param dataSourceFactory        A factory from which to obtain {@link HttpDataSource} instances.
     * @param optionalKeyRequestParameters Request headers to include in key requests, or null. The userId,
     *                                 sessionId and merchant entries are removed from the map and used
     *                                 as merchant data instead.
     */
    public DrmTodayMediaDrmCallback(String defaultLicenseServerUrl, HttpDataSource.Factory dataSourceFactory,
                                    Map<String, String> optionalKeyRequestParameters) {
        this.dataSourceFactory = dataSourceFactory;
        this.defaultLicenseServerUrl = defaultLicenseServerUrl;
        this.keyRequestProperties = optionalKeyRequestParameters;
        // The constructor removes these three entries from the caller's map, so they are not sent
        // as plain headers. The caller's map is changed and must be mutable.
        if (optionalKeyRequestParameters != null) {
            final Merchant merchant = new Merchant();
            merchant.setUserId(optionalKeyRequestParameters.remove(MERCHANT_KEY_USERID));
            merchant.setSessionId(optionalKeyRequestParameters.remove(MERCHANT_KEY_SESSIONID));
            merchant.setMerchant(optionalKeyRequestParameters.remove(MERCHANT_KEY_MERCHANT));
            this.merchant = merchant;
        }
    }

    /**
     * Encodes the merchant as JSON, then as URL-safe base64 on a single line with no padding.
     * Returns null if encoding fails.
     */
    private static String convertMerchantDataToBase64(final Merchant merchant) {
        String ret = null;
        final String baseConverted = new Gson().toJson(merchant);
        try {
            final byte[] bytes = baseConverted.getBytes("UTF-8");
            final String res = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            ret = res;
            Utility.Log.v(TAG, "convertMerchantDataToBase64: encoded");
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    private byte[] executePost(String url, byte[] data, Map<String, String> requestProperties) throws MediaDrmCallbackException {
        HttpDataSource dataSource = dataSourceFactory.createDataSource();
        // Add additional request properties.
        if (requestProperties != null) {
            for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                dataSource.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
            }
        }
        Uri uri = Uri.parse(url);
        // Passing a body makes this DataSpec a POST, and gzip responses are accepted.
        DataSpec dataSpec = new DataSpec(uri, data, 0, 0, -1, null, DataSpec.FLAG_ALLOW_GZIP);
        try (DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec)){
            return Util.toByteArray(inputStream);
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            IOException exception = e;
            // If the server gives a reason header, its first value becomes a LicenseException, so
            // callers can read a typed Reason. Otherwise the original HTTP exception is wrapped.
            // Header names ignore case: not every HttpURLConnection's header map does.
            List<String> reasons = null;
            for (Map.Entry<String, List<String>> header : e.headerFields.entrySet()) {
                if (ERROR_RESPONSE_REASON.equalsIgnoreCase(header.getKey())) {
                    reasons = header.getValue();
                }
            }
            if (!Utility.isEmpty(reasons)) {
                final String descriptor = reasons.get(0);
                exception = new LicenseException(descriptor);
            }
            throw new MediaDrmCallbackException(dataSpec, uri, e.headerFields, 0L, exception);
        } catch (IOException e) {
            throw new MediaDrmCallbackException(dataSpec, uri, null, 0L, e);
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, final ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        String url = request.getLicenseServerUrl();
        if (TextUtils.isEmpty(url)) {
            url = getDefaultLicenseServerUrl();
        }
        final Map<String, String> headers = new HashMap<>();
        if (keyRequestProperties != null) {
            headers.putAll(keyRequestProperties);
        }
        // A custom-data header the caller already set wins. Otherwise custom data set through
        // setCustomData takes precedence over the merchant.
        if (!headers.containsKey(MERCHANT_METADATA_HEADER) && (merchant != null || !Utility.isEmpty(customData))) {
            headers.put(MERCHANT_METADATA_HEADER, !Utility.isEmpty(customData) ? customData : convertMerchantDataToBase64(merchant));
        }
        if (!headers.containsKey(UPFRONT_AUTH_TOKEN_HEADER) && !TextUtils.isEmpty(token)) {
            headers.put(UPFRONT_AUTH_TOKEN_HEADER, token);
        }
        // Always overrides any Content-Type the caller supplied.
        headers.put("Content-Type", "application/octet-stream");
        byte[] data = executePost(url, request.getData(), headers);
        try {
            // A response that is not JSON, or has no "license" field, gives an unchecked
            // RuntimeException rather than a MediaDrmCallbackException.
            return Base64.decode(new JSONObject(new String(data)).getString("license"), Base64.DEFAULT);
        } catch (JSONException e) {
            Utility.Log.e(TAG, "Error while parsing DRMtoday response: " + new String(data), e);
            throw new RuntimeException("Error while parsing response", e);
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        // The signed request is added to the query string without URL encoding, and an empty body
        // is posted. This assumes the default URL already contains a '?'.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return executePost(url, new byte[0], null);
    }

    public String getDefaultLicenseServerUrl() {
        return defaultLicenseServerUrl;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void setDefaultLicenseServerUrl(String defaultLicenseServerUrl) {
        this.defaultLicenseServerUrl = defaultLicenseServerUrl;
    }

    public void setMerchant(final Merchant merchant) {
        this.merchant = merchant;
    }

    public void setUpfrontAuthenticationToken(final String token) {
        this.token = token;
    }
}
