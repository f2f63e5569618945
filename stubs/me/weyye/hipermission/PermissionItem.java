/*
 * Stand-in for the HiPermission library (not served by any registry here): one permission to
 * ask for, with the name and icon that a permission dialog would show.
 */
package me.weyye.hipermission;

public class PermissionItem {
    public String Permission;
    public String PermissionName;
    public int PermissionIconRes;

    public PermissionItem(String permission, String name, int iconRes) {
        Permission = permission;
        PermissionName = name;
        PermissionIconRes = iconRes;
    }
}
