/*
 * Decides whether to offer the notification guide dialog for an activity and hands the work to
 * background tasks from the shared thread pool. One shared instance keeps the time of the last
 * accepted delayed request. The plain request is dispatched at once. The delayed request is first
 * throttled through the push client's call-interval check, and a rejected call reports code 1002
 * to the listener. checkActivityState turns the activity's visibility, the feature switch and the
 * activity checker into a numeric result code.
 */
package com.vivo.push.guide;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClientController;
import com.vivo.push.restructure.RestructureContext;
import com.vivo.push.util.LogUtil;
import com.vivo.push.util.ThreadPoolUtil;

public final class NotifyGuideDialogManager {
    /**
     * Elapsed-realtime timestamp of the last accepted delayed request, and 0 before any; it is
     * what the interval check compares against.
     */
    private long lastShowTime;

    /**
     * Class initialization of this holder creates the single instance the first time getInstance
     * runs.
     */
    private static final class SingletonHolder {
        private static final NotifyGuideDialogManager instance = new NotifyGuideDialogManager();
    }

    private NotifyGuideDialogManager() {
        this.lastShowTime = 0L;
    }

    public static NotifyGuideDialogManager getInstance() {
        return SingletonHolder.instance;
    }

    public final void showGuideDialog(Activity activity, IPushActionListener iPushActionListener) {
        // Without a listener there is nowhere to report a result, so the request is dropped with
        // no task started.
        if (iPushActionListener == null) {
            return;
        }
        ThreadPoolUtil.getExecutor().execute(new ShowGuideDialogTask(this, activity, iPushActionListener));
    }

    public final void showGuideDialogWithDelay(Activity activity, IPushActionListener iPushActionListener,
            long delay) {
        if (iPushActionListener == null) {
            return;
        }
        if (PushClientController.getInstance().isCallIntervalValid(this.lastShowTime)) {
            // The timestamp is updated before dispatch, so a second call inside the interval is
            // rejected however the first task ends.
            this.lastShowTime = SystemClock.elapsedRealtime();
            ThreadPoolUtil.getExecutor().execute(new TryShowGuideDialogTask(this, activity, iPushActionListener, delay));
            return;
        }
        LogUtil.log("NotifyGuideDialogManage", "tryShowGuideDialog: isCallingTooQuick, return");
        // A rejected call is reported synchronously on the caller's thread, not through the thread
        // pool.
        iPushActionListener.onStateChanged(1002);
    }

    /**
     * Returns 0 if the guide dialog may be shown on the given activity, otherwise an error code:
     * 8105 when the activity is not visible, 8106 when the notification guide feature is off,
     * 8107 when the activity is rejected by the activity checker.
     */
    static int checkActivityState(Activity activity) {
        // The && chain stops at the first false, so a null activity or window is never
        // dereferenced; a finishing activity yields 8105 before the feature switch is read.
        boolean visible = activity != null && !activity.isFinishing() && activity.getWindow() != null
                && activity.getWindow().getDecorView() != null
                && activity.getWindow().getDecorView().getVisibility() == View.VISIBLE;
        if (!visible) {
            return 8105;
        }
        if (!RestructureContext.getInstance().getFeatureChecker().isFeatureEnabled(RestructureContext.FEATURE_NOTIFY_GUIDE)) {
            return 8106;
        }
        if (RestructureContext.getInstance().getActivityChecker().isBlocked(activity)) {
            return 8107;
        }
        return 0;
    }
}
