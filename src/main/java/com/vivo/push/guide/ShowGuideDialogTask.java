/*
 * Checks the activity's state through NotifyGuideDialogManager.checkActivityState and, only when
 * that returns 0, builds and shows a dialog whose positive button opens this app's notification
 * settings. The listener gets either the nonzero state or 0 once the dialog is up. The task can
 * run on any thread, because only the dialog work is moved to the activity's UI thread.
 */
package com.vivo.push.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.vivo.push.IPushActionListener;
import com.vivo.push.util.LogUtil;

/**
 * Shows the dialog that guides the user to allow this app's notifications, or reports why it
 * may not be shown.
 */
final class ShowGuideDialogTask implements Runnable {
    private static final String TAG = "ShowGuideDialogTask";

    private final Activity activity;
    private final IPushActionListener listener;

    ShowGuideDialogTask(NotifyGuideDialogManager manager, Activity activity, IPushActionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        int state = NotifyGuideDialogManager.checkActivityState(activity);
        // Any nonzero state is passed to the listener unchanged, and no dialog is built for it.
        if (state != 0) {
            LogUtil.log(TAG, "showGuideDialog: activity state " + state + ", return");
            listener.onStateChanged(state);
            return;
        }
        // The dialog has to be built on the UI thread. The listener's 0 comes after show() in the
        // same runnable, so it never arrives before the dialog is showing.
        activity.runOnUiThread(() -> {
            new AlertDialog.Builder(activity)
                    .setTitle("开启通知")
                    .setMessage("允许通知后，可以及时收到重要消息")
                    .setPositiveButton("去开启", (dialog, which) -> activity.startActivity(
                            new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())))
                    .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                    .show();
            listener.onStateChanged(0);
        });
    }
}
