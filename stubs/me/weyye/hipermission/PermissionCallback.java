/*
 * Stand-in for the HiPermission library (not served by any registry here): what a permission
 * check reports.
 */
package me.weyye.hipermission;

public interface PermissionCallback {
    void onClose();

    void onFinish();

    void onDeny(String permission, int position);

    void onGuarantee(String permission, int position);
}
