/*
 * Walks three gated items reached from Home's tasks, in one ordered test sharing one activity.
 * Shopping lab is first accepted while StandIn is stopped, which fails, and again after
 * restarting, which opens it. A later visit must skip the Accept step. A yes-or-no item is
 * rejected after first cancelling the confirmation. It must leave the list and stay gone. Sleep
 * diary offers only Enter. openTask and dialog carry the shared navigation and dialog waiting.
 */
package gr.dorrafen.home;

import static gr.dorrafen.home.HomeScreen.screen;
import static gr.dorrafen.home.HomeScreen.tapRow;
import static gr.dorrafen.home.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.RefreshManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Started from Home's tasks: Accept (first while the server is away, then again) opens
 * the item and later visits go straight in; Reject asks first, goes back and the item is gone;
 * Enter goes in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class GatedItemTest {

    /**
     * Set once by the test and read by openTask, so openTask is only valid after launch.
     */
    private MainActivity activity;
    private View screen;

    @Test
    public void acceptRejectAndEnterAreSentAndRemembered() {
        StandIn.start();
        activity = App.launch().get();
        screen = activity.getWindow().getDecorView();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));

        openTask("Shopping lab");
        assertTrue(waitFor(10000, () -> App.withText(screen, "Accept") != null));
        assertNotNull(App.withText(screen, "Reject"));
        assertNull(App.withText(screen, "Enter"));
        StandIn.stop();
        App.click(App.withText(screen, "Accept"));
        // With StandIn stopped, Accept brings a failure dialog; OK closes it, and the page still
        // offers Accept for the retry.
        AlertDialog failure = dialog();
        assertNotNull(failure);
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.start();
        App.click(App.withText(screen, "Accept"));
        // The pull-down hint marks the item's own page, so reaching it means the second Accept
        // worked.
        assertTrue(waitFor(10000, () -> App.withText(screen, "Pull down to show more") != null));

        openTask("Shopping lab");
        assertTrue(waitFor(10000, () -> App.withText(screen, "Pull down to show more") != null));
        // On the second visit the item opens directly, with no Accept step; the screen dump is the
        // failure message.
        assertNull(screen(activity), App.withText(screen, "Accept"));

        openTask("Should we add a night shift?");
        assertTrue(waitFor(10000, () -> App.withText(screen, "Reject") != null));
        App.click(App.withText(screen, "Reject"));
        AlertDialog ask = dialog();
        assertNotNull(App.withText(ask.getWindow().getDecorView(), "Do you really want to reject this?"));
        // Cancel keeps the item; App.idle lets the dialog close before Reject is looked for again.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertNotNull(App.withText(screen, "Reject"));
        App.click(App.withText(screen, "Reject"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming goes back to the task list, recognised by another task's title, with the
        // Reject button gone.
        assertTrue(waitFor(10000, () -> App.withText(screen, "Which box colour do you prefer?") != null
                && App.withText(screen, "Reject") == null));
        assertNull(App.withText(screen, "Should we add a night shift?"));

        openTask("Sleep diary");
        // This item offers Enter but not Accept.
        assertTrue(waitFor(10000, () -> App.withText(screen, "Enter") != null));
        assertNull(App.withText(screen, "Accept"));
        App.click(App.withText(screen, "Enter"));
        // Previous only appears once Enter has opened the item.
        assertTrue(waitFor(10000, () -> App.withText(screen, "Previous") != null));

        App.click(activity.findViewById(R.id.button_home));
        HomeScreen.tapRow(activity, "Tasks");
        assertTrue(waitFor(10000, () -> App.withText(screen, "My tasks") != null));
        // After a full return to Home, the rejected item is still missing, so the rejection was
        // kept.
        assertNull(screen(activity), App.withText(screen, "Should we add a night shift?"));
    }

    /** From any tab: Home, Tasks, then the task. */
    private void openTask(String title) {
        App.click(activity.findViewById(R.id.button_home));
        // Home is recognised by alice's welcome text.
        assertTrue(waitFor(10000, () -> App.withText(screen, "Welcome Alice") != null));
        // Home shows its kept list first and the server's answer after it; tap once the answer is in.
        assertTrue(waitFor(10000, () -> !RefreshManager.homeManagerNeedsRefresh));
        tapRow(activity, "Tasks");
        // The task's row must be shown before it is tapped.
        assertTrue(waitFor(5000, () -> App.withText(screen, title) != null));
        tapRow(activity, title);
    }

    /**
     * Waits until the newest dialog is showing and returns it cast to AlertDialog, so each call
     * sees the dialog opened just before it.
     */
    private static AlertDialog dialog() {
        assertTrue(waitFor(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
