/*
 * Sleeps the running thread for the given number of milliseconds, then runs a ShowGuideDialogTask
 * built from the same activity and listener.
 */
package com.vivo.push.guide;

import android.app.Activity;

import com.vivo.push.IPushActionListener;

/**
 * Waits the given delay, then does what {@link ShowGuideDialogTask} does.
 */
final class TryShowGuideDialogTask implements Runnable {
    private final ShowGuideDialogTask showTask;
    private final long delay;

    TryShowGuideDialogTask(NotifyGuideDialogManager manager, Activity activity, IPushActionListener listener,
            long delay) {
        this.showTask = new ShowGuideDialogTask(manager, activity, listener);
        this.delay = delay;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // An interrupt during the wait restores the interrupt flag and ends the task, without
            // checking the activity or calling the listener.
            Thread.currentThread().interrupt();
            return;
        }
        showTask.run();
    }
}
