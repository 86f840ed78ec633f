/*
 * Without a missing permission, checkMutiPermission reports onFinish at once and shows nothing.
 * Otherwise OK registers the resume listener before calling requestPermissions, so the resume
 * after Android's screen is caught, and the listener then unregisters itself. On that resume every
 * listed item, whether it was granted earlier or not, gets onGuarantee or onDeny by its index,
 * followed by onFinish or onClose. The request code and onRequestPermissionsResult play no part.
 */
package me.weyye.hipermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the permission library HiPermission (me.weyye.hipermission), which no registry
 * serves. It explains the permissions in a dialog, asks Android for the missing ones when the user
 * taps OK, and reads the answer when the activity comes back to the front after Android's own
 * permission screen.
 */
public class HiPermission {
    private final Activity activity;
    private String title;
    private String msg;
    private List<PermissionItem> items = new ArrayList<>();
    private int filterColor;
    private int animStyle;
    private int style;

    private HiPermission(Activity activity) {
        this.activity = activity;
    }

    public static HiPermission create(Activity activity) {
        return new HiPermission(activity);
    }

    public HiPermission title(String title) {
        this.title = title;
        return this;
    }

    public HiPermission msg(String msg) {
        this.msg = msg;
        return this;
    }

    public HiPermission permissions(List<PermissionItem> items) {
        this.items = items;
        return this;
    }

    public HiPermission filterColor(int color) {
        this.filterColor = color;
        return this;
    }

    public HiPermission animStyle(int animStyle) {
        this.animStyle = animStyle;
        return this;
    }

    public HiPermission style(int style) {
        this.style = style;
        return this;
    }

    public void checkMutiPermission(final PermissionCallback callback) {
        final List<String> missing = new ArrayList<>();
        for (PermissionItem item : items) {
            if (activity.checkSelfPermission(item.Permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(item.Permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onFinish();
            return;
        }

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        TextView textMsg = new TextView(activity);
        textMsg.setText(msg);
        layout.addView(textMsg);
        for (PermissionItem item : items) {
            TextView textItem = new TextView(activity);
            textItem.setText(item.PermissionName);
            textItem.setCompoundDrawablePadding(24);
            Drawable icon = activity.getDrawable(item.PermissionIconRes).mutate();
            icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
            textItem.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            layout.addView(textItem);
        }

        AlertDialog dialog = new AlertDialog.Builder(activity, style)
                .setTitle(title)
                .setView(layout)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onClose();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        waitForAnswer(callback);
                        activity.requestPermissions(missing.toArray(new String[0]), 0);
                    }
                })
                .create();
        dialog.getWindow().setWindowAnimations(animStyle);
        dialog.show();
    }

    /** Android's permission screen covers the activity; its answer is read once the activity resumes. */
    private void waitForAnswer(final PermissionCallback callback) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed != activity) {
                    return;
                }
                application.unregisterActivityLifecycleCallbacks(this);
                boolean allGranted = true;
                for (int i = 0; i < items.size(); i++) {
                    String permission = items.get(i).Permission;
                    if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        callback.onGuarantee(permission, i);
                    } else {
                        allGranted = false;
                        callback.onDeny(permission, i);
                    }
                }
                if (allGranted) {
                    callback.onFinish();
                } else {
                    callback.onClose();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity a) { }

            @Override
            public void onActivityPaused(Activity a) { }

            @Override
            public void onActivityStopped(Activity a) { }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity a) { }
        });
    }
}
