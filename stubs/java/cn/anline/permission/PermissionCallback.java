package cn.anline.permission;

/**
 * Stand-in for the permission library cn.anline.permission, which no registry serves: what
 * AnnPermission reports back.
 */
public interface PermissionCallback {
    /** Every permission is granted. */
    void onFinish();

    void onGuarantee(String permission, int position);

    void onDeny(String permission, int position);

    /** The dialog was closed, or a permission was denied. */
    void onClose();
}
