package me.weyye.hipermission;

/**
 * Stand-in for the permission library HiPermission (me.weyye.hipermission), which no registry
 * serves: what HiPermission reports back.
 */
public interface PermissionCallback {
    /** Every permission is granted. */
    void onFinish();

    void onGuarantee(String permission, int position);

    void onDeny(String permission, int position);

    /** The dialog was closed, or a permission was denied. */
    void onClose();
}
