/*
 * Carries login credentials as mutable state: username and password, an optional type-specific
 * username, a CredentialsType and an optional server value. getUsernameWithServerInfo combines the
 * username and the server into one login name when both are present.
 */
package privirel.ng.data;

import android.text.TextUtils;

public class Credentials {
    private String username;
    private String password;

    private String typeSpecificUsername;
    private CredentialsType type;
    private String server;

    public enum CredentialsType {
        Privirel, ElisaId, MobileId, Smart
    }

    /**
     * Defaults to the Privirel type with no server and no type-specific username.
     */
    public Credentials(String username, String password) {
        this(username, password, null, CredentialsType.Privirel, null);
    }

    /**
     * The serverId argument is stored as server, which getServer and getUsernameWithServerInfo
     * read.
     */
    public Credentials(String username, String password, String typeSpecificUsername,
            CredentialsType type, String serverId) {
        this.username = username;
        this.password = password;
        this.typeSpecificUsername = typeSpecificUsername;
        this.type = type;
        this.server = serverId;
    }

    public String getPassword() {
        return password;
    }

    public String getServer() {
        return server;
    }

    public CredentialsType getType() {
        return type;
    }

    public String getTypeSpecificUsername() {
        return typeSpecificUsername;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Appends server to username with no separator, e.g. username user1 and server srv give
     * user1srv. If either is null or empty, the plain username is returned, which may itself be
     * null or empty.
     */
    public String getUsernameWithServerInfo() {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(server))
        {
            return username;
        }
        return username + server;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setType(CredentialsType type) {
        this.type = type;
    }

    public void setTypeSpecificUsername(String typeSpecificUsername) {
        this.typeSpecificUsername = typeSpecificUsername;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
