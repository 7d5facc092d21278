/*
 * The serializable contract for a partner account's state: its service, a sign-up link, and
 * whether it is active or awaiting activation.
 */
package privirel.ng.data.partnerapi;

import java.io.Serializable;

import privirel.ng.mediamorph.data.Service;

public interface AccountStatus extends Serializable {
    enum Status {OK, NOT_ACTIVATED, NO_PACKAGES}

    Service getService();

    String getSignUpUrl();

    boolean isActive();

    boolean isSubscribedButNotActivated();
}
