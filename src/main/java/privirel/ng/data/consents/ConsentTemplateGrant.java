/*
 * Grant of one consent template at a chosen permission level. from() builds it from a
 * ConsentTemplate by keeping the template uid and turning each PermissionTemplate into a
 * Permission that carries that level. A no-arg constructor and setters allow filling a grant
 * directly as well.
 */
package privirel.ng.data.consents;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;

public class ConsentTemplateGrant {
    private String permissionLevel;
    private List<Permission> permissions;
    private String templateUid;

    @SuppressWarnings("unused")
    public ConsentTemplateGrant() {

    }

    /**
     * The given level is passed to every Permission. The grant's own permissionLevel field is set
     * only through setPermissionLevel.
     */
    public static ConsentTemplateGrant from(ConsentTemplate consentTemplate,
                                            String permissionLevel) {
        ConsentTemplateGrant grant = new ConsentTemplateGrant();
        grant.templateUid = consentTemplate.getUid();

        List<PermissionTemplate> permissionTemplates = consentTemplate.getPermissions();
        // When Utility.isEmpty reports no permission templates, permissions stays null rather than
        // becoming an empty list.
        if (!Utility.isEmpty(permissionTemplates)) {
            List<Permission> permissions = new ArrayList<>();
            for (PermissionTemplate permissionTemplate : permissionTemplates) {
                Permission permission = Permission.from(permissionTemplate, permissionLevel);
                // Permission.from returns null for a null template, so such entries are skipped.
                // For example, three templates with one null give two permissions.
                if (permission != null) {
                    permissions.add(permission);
                }
            }

            grant.permissions = permissions;
        }

        return grant;
    }

    public String getPermissionLevel() {
        return permissionLevel;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getTemplateUid() {
        return templateUid;
    }

    public void setPermissionLevel(String permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public void setTemplateUid(String templateUid) {
        this.templateUid = templateUid;
    }
}
