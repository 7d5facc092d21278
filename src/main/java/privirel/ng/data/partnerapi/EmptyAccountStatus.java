/*
 * A placeholder status that has no service and no sign-up URL, and that reports the account as
 * neither active nor subscribed-but-not-activated.
 */
package privirel.ng.data.partnerapi;

import privirel.ng.mediamorph.data.Service;

public class EmptyAccountStatus implements AccountStatus {
    @Override
    public Service getService() {
        return null;
    }

    @Override
    public String getSignUpUrl() {
        return null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isSubscribedButNotActivated() {
        return false;
    }
}
