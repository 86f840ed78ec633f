package me.weyye.hipermission;

/**
 * Stand-in for the permission library HiPermission (me.weyye.hipermission), which no registry
 * serves: one permission that HiPermission asks for, with the name and icon its dialog shows.
 */
public class PermissionItem {
    public String Permission;
    public String PermissionName;
    public int PermissionIconRes;

    public PermissionItem(String permission, String permissionName, int permissionIconRes) {
        Permission = permission;
        PermissionName = permissionName;
        PermissionIconRes = permissionIconRes;
    }
}
