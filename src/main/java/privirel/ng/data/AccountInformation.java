/*
 * Holds a Gson-deserialized account response: each top-level field is filled from the JSON key
 * named in its SerializedName annotation, and the nested classes take their keys from their own
 * field names. Callers read each part through a getter, and no setters are offered.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccountInformation {

    @SerializedName("authentication")
    RestAuthentication authentication;
    @SerializedName("devices")
    RestDevice[] devices;
    @SerializedName("netpvr")
    RestNetpvr netpvr;
    @SerializedName("services")
    RestService[] services;

    public RestAuthentication getAuthentication() {
        return authentication;
    }

    public RestDevice[] getDevices() {
        return devices;
    }

    public RestNetpvr getNetpvr() {
        return netpvr;
    }

    public RestService[] getServices() {
        return services;
    }

    public RestUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Declared after the getters, but mapped the same way as the other annotated fields.
     */
    @SerializedName("userInfo")
    RestUserInfo userInfo;

    public class RestDevice {

        public int id;
        public String mac;
        public int model;
    }

    public class RestNetpvr {

        public int contractId;
        public int id;
        public String username;
    }

    public class RestService {

        public int contractId;
        public String level;
        public String type;
    }

    public class RestAuthentication
    {
        public List<String> paymentMethods;
        /**
         * Boxed, so it stays null when the key is absent from the JSON, where a primitive would
         * read false.
         */
        public Boolean stronglyAuthenticated;
    }

    public class RestUserInfo
    {
        public RestEntertainmentCredentials entertainmentCredentials;
    }

    public class RestEntertainmentCredentials {
        public Long entertainmentCredentialsId;
        public String username;

    }
}
