/* Stand-in for HiPermission's permission item; name and icon belong to its dialog, which the stand-in leaves out. */
package me.weyye.hipermission;

public class PermissionItem {
    final String permission;

    public PermissionItem(String permission, String permissionName, int permissionIconRes) {
        this.permission = permission;
    }
}
