/*
 * Holds entitlement data for protected playback: asset, user, merchant, session, auth token,
 * custom data, and the license and certificate server URLs. The nested deserializer fills an
 * instance in passes. Plain Gson first maps top-level keys to fields of the same name. If
 * drmConfigList is present, the entries of its first object and of licenseServerUrls are then
 * copied onto fields by reflection.
 */
package privirel.ng.data;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;

import privirel.model.Utility;

public class DrmTodayEntitlement {
  private String assetId;
  private String userId;
  private String merchant;
  private String sessionId;
  private String upFrontAuthToken;
  private String dtCustomData;
  private String widevineLicenseServerURL;
  private String fairplayLicenseServerURL;
  private String playReadyLicenseServerURL;
  private String accessLicenseServerURL;
  private String fairplayCertServerURL;

  public String getAssetId() {
    return assetId;
  }

  public void setAssetId(String assetId) {
    this.assetId = assetId;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getMerchant() {
    return merchant;
  }

  public void setMerchant(String merchant) {
    this.merchant = merchant;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getUpFrontAuthToken() {
    return upFrontAuthToken;
  }

  public void setUpFrontAuthToken(String upFrontAuthToken) {
    this.upFrontAuthToken = upFrontAuthToken;
  }

  public String getDtCustomData() {
    return dtCustomData;
  }

  public void setDtCustomData(String dtCustomData) {
    this.dtCustomData = dtCustomData;
  }

  public String getWidevineLicenseServerURL() {
    return widevineLicenseServerURL;
  }

  public void setWidevineLicenseServerURL(String widevineLicenseServerURL) {
    this.widevineLicenseServerURL = widevineLicenseServerURL;
  }

  public String getFairplayLicenseServerURL() {
    return fairplayLicenseServerURL;
  }

  public void setFairplayLicenseServerURL(String fairplayLicenseServerURL) {
    this.fairplayLicenseServerURL = fairplayLicenseServerURL;
  }

  public String getPlayReadyLicenseServerURL() {
    return playReadyLicenseServerURL;
  }

  public void setPlayReadyLicenseServerURL(String playReadyLicenseServerURL) {
    this.playReadyLicenseServerURL = playReadyLicenseServerURL;
  }

  public String getAccessLicenseServerURL() {
    return accessLicenseServerURL;
  }

  public void setAccessLicenseServerURL(String accessLicenseServerURL) {
    this.accessLicenseServerURL = accessLicenseServerURL;
  }

  public String getFairplayCertServerURL() {
    return fairplayCertServerURL;
  }

  public void setFairplayCertServerURL(String fairplayCertServerURL) {
    this.fairplayCertServerURL = fairplayCertServerURL;
  }

  /**
   * Gson deserializer for the payload in which DRM settings sit in a nested list and the server
   * URLs sit in a separate map.
   */
  public static class EntitlementDeserializer implements JsonDeserializer<DrmTodayEntitlement> {
    private static final String TAG = "EntitlementDeserializer";

    @Override
    public DrmTodayEntitlement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      JsonObject jsonObject = json.getAsJsonObject();
      // A fresh Gson is used instead of context.deserialize, because the context would call back
      // into this deserializer if it is registered for this type. Top-level keys that match field
      // names are filled here.
      DrmTodayEntitlement entitlement = new Gson().fromJson(json, DrmTodayEntitlement.class);

      Class<?> entitlementClass = entitlement.getClass();

      // Without drmConfigList, the first-pass result is returned unchanged. With it, at least one
      // array element and a licenseServerUrls object are required. Only element 0 is read, and any
      // later configs are ignored.
      if (jsonObject.has("drmConfigList")) {
        JsonObject drmConfig = jsonObject.getAsJsonArray("drmConfigList").get(0).getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : drmConfig.entrySet()) {
          // The config key customData is stored in dtCustomData. Every other key must match a
          // field name exactly: sessionId sets sessionId, and an unknown key is logged and skipped
          // by setFieldValue.
          if (field.getKey().equals("customData")) {
            setFieldValue(entitlement, entitlementClass, "dtCustomData", field.getValue());
          } else {
            setFieldValue(entitlement, entitlementClass, field.getKey(), field.getValue());
          }
        }

        // This loop runs last, so a URL here replaces any value with the same name set at top
        // level or from the config.
        for (Map.Entry<String, JsonElement> licenseServerUrl : jsonObject.getAsJsonObject("licenseServerUrls").entrySet()) {
          setFieldValue(entitlement, entitlementClass, licenseServerUrl.getKey(), licenseServerUrl.getValue());
        }
      }

      return entitlement;
    }

    /**
     * Finds the declared field with exactly this name and makes it accessible. Only JSON
     * primitives are written, as their string form, so true becomes "true" and 5 becomes "5".
     * Objects, arrays and JSON null are skipped, and the field keeps its earlier value. Every
     * failure is logged at debug level and swallowed, so one bad key never aborts deserialization.
     */
    private void setFieldValue(DrmTodayEntitlement entitlement, Class<?> entitlementClass, String fieldName, JsonElement value) {
      Field field;
      try {
        field = entitlementClass.getDeclaredField(fieldName);
        if (!field.isAccessible()) {
          field.setAccessible(true);
        }
      } catch (NoSuchFieldException e) {
        Utility.Log.d(TAG, "No such field: %s", fieldName);
        return;
      } catch (SecurityException e) {
        Utility.Log.d(TAG, "Could not set field to accessible: %s", fieldName);
        return;
      }

      if (value.isJsonPrimitive()) {
        try {
          field.set(entitlement, value.getAsJsonPrimitive().getAsString());
        } catch (IllegalAccessException e) {
          Utility.Log.d(TAG, "Could not set field value: %s", fieldName);
        }
      }
    }
  }
}
