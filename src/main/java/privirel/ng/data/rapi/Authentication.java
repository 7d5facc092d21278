package privirel.ng.data.rapi;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

public class Authentication {

    private Date created;
    private Date expiration;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("expires_in")
    private int expiresIn;
    @SerializedName("refresh_token")
    private String refreshToken;

    public Authentication(String accessToken, Date created, int expiresIn, String refreshToken) {
        this.accessToken = accessToken;
        this.created = created;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
    }

    private Date getExpiration()
    {
        return getExpiringCalendar().getTime();
    }

    private Date getExpiration(float remainingFraction)
    {
        Calendar expiringCalendar = getExpiringCalendar();
        // Moves expiry earlier by the given fraction of the lifetime. Example: expiresIn 3600 and
        // 0.08 gives 288 seconds before the nominal expiry.
        expiringCalendar.add(Calendar.SECOND, -(int)(expiresIn * remainingFraction));
        return expiringCalendar.getTime();
    }

    private Calendar getExpiringCalendar()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(created);
        calendar.add(Calendar.SECOND, expiresIn);
        return calendar;
    }

    /**
     * Expires authentication token.
     */
    public void expire() {
        // A time one day in the past makes isExpiring return true from now on, since the cached
        // expiration is no longer null and is not recomputed.
        expiration = new Date(System.currentTimeMillis() - 86400000L);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getCreated()
    {
        return created;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Determines if the authentication token is considered to be soon expiring or expired.
     * Whatever the case, it suggests that it should be refreshed if possible.
     * @return True if the authentication token is expiring, false otherwise.
     */
    public boolean isExpiring()
    {
        // The result is cached in expiration on first call, so a later setCreated does not move
        // it. Only expire() changes it afterwards.
        Date current = new Date();

        // calculate expiration date if absent
        if (expiration == null)
            expiration = getExpiration(.08F);

        // A clock earlier than the creation time also counts as expiring, so a device clock set
        // backwards forces a refresh.
        return current.before(created) || current.after(expiration);
    }

    /**
     * Determines if the authentication token is considered to soon expire in given number of seconds.
     * @param nbrSeconds Number of seconds.
     * @return True if the authentication token is expiring in nbrSeconds, false otherwise.
     */
    public boolean isExpiringInSeconds(int nbrSeconds)
    {
        // Unlike isExpiring this is recomputed every call and ignores any value set by expire().
        Calendar expiringCalendar = getExpiringCalendar();
        expiringCalendar.add(Calendar.SECOND, -nbrSeconds);

        Date current = new Date();
        Date expiring = expiringCalendar.getTime();

        // Example: created 12:00, expiresIn 3600, nbrSeconds 300 gives true after 12:55.
        return current.before(created) || current.after(expiring);
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    /**
     * Deserializes a {@link Authentication} instance from JSON.
     * E.g. when using {@link com.google.gson.Gson#fromJson}.
     */
    public static class AuthenticationDeserializer implements JsonDeserializer<Authentication> {
        @Override
        public Authentication deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A plain Gson without this deserializer is used, so the call does not recurse back
            // into this class.
            Gson gson = new Gson();

            Authentication authentication = gson.fromJson(json, Authentication.class);
            // created is not in the JSON. It is stamped at parse time, so expiry is measured from
            // receipt, not from issue.
            authentication.setCreated(new Date());

            return authentication;
        }
    }
}
