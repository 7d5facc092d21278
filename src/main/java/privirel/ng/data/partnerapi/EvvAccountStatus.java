/*
 * An account status mapped from JSON and always tied to Service.viaplay. Whether the account is
 * active comes from a separate active flag, while the STATUS value only decides the not-activated
 * case. Email and message are exposed as extra read-only fields.
 */
package privirel.ng.data.partnerapi;

import com.google.gson.annotations.SerializedName;

import privirel.ng.mediamorph.data.Service;

public class EvvAccountStatus implements AccountStatus {

    private String email;
    private String message;
    /**
     * The JSON key is the uppercase STATUS, which the field name alone would not match.
     */
    @SerializedName("STATUS")
    private Status status;
    private String signUpUrl;
    private boolean active;

    public String getEmail() {
        return email;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public Service getService() {
        return Service.viaplay;
    }

    @Override
    public String getSignUpUrl() {
        return signUpUrl;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public boolean isSubscribedButNotActivated() {
        // True only for NOT_ACTIVATED; a missing STATUS leaves the field null and yields false.
        return status == Status.NOT_ACTIVATED;
    }
}
