/*
 * An account status for Service.wbd that has no sign-up URL and derives both the active and the
 * not-activated answers from its single STATUS value.
 */
package privirel.ng.data.partnerapi;

import com.google.gson.annotations.SerializedName;

import privirel.ng.mediamorph.data.Service;

public class MaxAccountStatus implements AccountStatus {

    @SerializedName("STATUS")
    private Status status;

    @Override
    public Service getService() {
        return Service.wbd;
    }

    @Override
    public String getSignUpUrl() {
        return null;
    }

    @Override
    public boolean isActive() {
        // OK is the only active state; NO_PACKAGES, NOT_ACTIVATED or a missing status all count as
        // inactive.
        return status == Status.OK;
    }

    @Override
    public boolean isSubscribedButNotActivated() {
        return status == Status.NOT_ACTIVATED;
    }

}
