/*
 * A single permission with a category, type, level and time. from() copies the category and type
 * from a PermissionTemplate and attaches the given level, leaving time null.
 */
package privirel.ng.data.consents;

import java.util.Date;

public class Permission {
    private String category;
    private String permissionLevel;
    private Date time;
    private String type;

    @SuppressWarnings("unused")
    public Permission() {

    }

    public static Permission from(PermissionTemplate permissionTemplate,
                                  String permissionLevel) {
        // Starting from null lets a null template yield null instead of throwing.
        // ConsentTemplateGrant.from drops those null results.
        Permission permission = null;
        if (permissionTemplate != null) {
            permission = new Permission();
            permission.category = permissionTemplate.getCategory();
            permission.type = permissionTemplate.getType();
            permission.permissionLevel = permissionLevel;
        }
        return permission;
    }

    public String getCategory() {
        return category;
    }

    public String getPermissionLevel() {
        return permissionLevel;
    }

    public Date getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

}
