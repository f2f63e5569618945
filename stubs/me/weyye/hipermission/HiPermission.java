/*
 * Stand-in for the HiPermission library (not served by any registry here). It checks each
 * item's permission with the context, reports each one granted or denied with its position,
 * asks the activity for the missing ones, and calls onFinish when all are granted.
 */
package me.weyye.hipermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class HiPermission {
    private final Context mContext;
    private List<PermissionItem> mItems = new ArrayList<PermissionItem>();

    private HiPermission(Context context) {
        mContext = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    public HiPermission permissions(List<PermissionItem> items) {
        mItems = items;
        return this;
    }

    public void checkMutiPermission(PermissionCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (int i = 0; i < mItems.size(); i++) {
            String permission = mItems.get(i).Permission;
            if (mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                callback.onGuarantee(permission, i);
            } else {
                missing.add(permission);
                callback.onDeny(permission, i);
            }
        }
        if (missing.isEmpty()) {
            callback.onFinish();
        } else if (mContext instanceof Activity) {
            ((Activity) mContext).requestPermissions(missing.toArray(new String[0]), 0);
        }
    }
}
