/*
 * Read-only record of a consent: who gave it, the channel and language, the template uid, the
 * granted permissions and the time. There are only getters, so the private fields can be filled
 * only by reflection.
 */
package privirel.ng.data.consents;

import java.util.Date;
import java.util.List;

public class Consent {
    private String actor;
    private String channel;
    private String lang;
    private List<Permission> permissions;
    private String templateUid;
    private Date time;

    public String getActor() {
        return actor;
    }

    @SuppressWarnings("unused")
    public String getChannel() {
        return channel;
    }

    @SuppressWarnings("unused")
    public String getLang() {
        return lang;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getTemplateUid() {
        return templateUid;
    }

    @SuppressWarnings("unused")
    public Date getTime() {
        return time;
    }

}
