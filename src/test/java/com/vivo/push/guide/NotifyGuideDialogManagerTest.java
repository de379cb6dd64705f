/*
 * Exercises NotifyGuideDialogManager against a Robolectric activity and records each state its
 * listener gets. The manager is a process-wide singleton, so setUp clears its lastShowTime and
 * advances the fake clock a minute before each test. The tasks can finish off the main thread, so
 * the helpers sleep in real time while idling the main looper, which lets runOnUiThread work and
 * the dialog appear.
 */
package com.vivo.push.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotifyGuideDialogManagerTest {
    private final NotifyGuideDialogManager manager = NotifyGuideDialogManager.getInstance();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // The manager lives as long as the process, and each test's phone has been up a minute.
        ReflectionHelpers.setField(manager, "lastShowTime", 0L);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    /**
     * Sleeps in 5 ms steps for about the given time and idles the main looper after each step; for
     * example, 100 ms gives 20 steps.
     */
    private void idleFor(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 5; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits up to 800 five-millisecond steps, about 4 s, until the listener has reported count
     * states.
     */
    private void awaitStates(int count) throws InterruptedException {
        for (int i = 0; i < 800 && states.size() < count; i++) {
            idleFor(5);
        }
    }

    @Test
    public void visibleActivityGetsTheDialogAndStateZero() throws Exception {
        manager.showGuideDialog(activity, states::add);
        awaitStates(1);
        assertEquals(List.of(0), states);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // The positive button starts the app notification settings screen for this package, which
        // shows up as the activity's next started intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void finishingActivityGets8105AndNoDialog() throws Exception {
        // A finishing activity makes the state check return 8105, so the task stops before any
        // dialog is built.
        activity.finish();
        manager.showGuideDialog(activity, states::add);
        awaitStates(1);
        assertEquals(List.of(8105), states);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void delayedCallShowsAfterItsDelayAndOneTooSoonGets1002() throws Exception {
        manager.showGuideDialogWithDelay(activity, states::add, 1000);
        // A second call right after the first is refused synchronously with 1002. The first,
        // delayed 1000 ms, has shown nothing after 100 ms and later reports 0 with its dialog
        // showing.
        manager.showGuideDialogWithDelay(activity, states::add, 0);
        assertEquals(List.of(1002), states);
        idleFor(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        awaitStates(2);
        assertEquals(List.of(1002, 0), states);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void nullListenerDoesNothing() throws Exception {
        // Calls with a null listener show no dialog, and they do not stop a later call with a
        // listener from showing and reporting 0.
        manager.showGuideDialog(activity, null);
        manager.showGuideDialogWithDelay(activity, null, 0);
        idleFor(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        manager.showGuideDialogWithDelay(activity, states::add, 0);
        awaitStates(1);
        assertEquals(List.of(0), states);
    }
}
