/*
 * Holds the user info carried in a session request or response body; the no-argument constructor
 * allows empty creation and setting later.
 */
package privirel.ng.data.tunnistus;

public class TunnistusSessionBody {
    private TunnistusUserInfo userInfo;

    public TunnistusSessionBody() {
    }

    public TunnistusSessionBody(TunnistusUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public TunnistusUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(TunnistusUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
