package com.vivo.push.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.vivo.push.IPushActionListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An app's activity asking for the notification guide dialog, run under Robolectric: one
 * showGuideDialog, then two showGuideDialogWithDelay calls in a row.
 *
 * Start: mvn test -Dtest=GuideExample
 */
@RunWith(RobolectricTestRunner.class)
public class GuideExample {
    private AlertDialog shown;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The phone has been up for a minute, so no call is too soon after boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        NotifyGuideDialogManager manager = NotifyGuideDialogManager.getInstance();

        manager.showGuideDialog(activity, listener("showGuideDialog"));
        awaitDialog();
        manager.showGuideDialogWithDelay(activity, listener("showGuideDialogWithDelay #1"), 500);
        manager.showGuideDialogWithDelay(activity, listener("showGuideDialogWithDelay #2"), 500);
        awaitDialog();
    }

    private IPushActionListener listener(String call) {
        return state -> System.out.println(call + ": listener got " + state);
    }

    private void awaitDialog() throws InterruptedException {
        for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shown = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog shown: " + shadowOf(shown).getTitle() + " / " + shadowOf(shown).getMessage());
        shown.dismiss();
    }
}
