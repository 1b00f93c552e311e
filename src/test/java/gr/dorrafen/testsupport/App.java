/*
 * Stands in for the host around MainActivity in Robolectric. launch builds and resumes the
 * activity, idle drains the paused main looper, and waitFor polls a condition between drains until
 * a real-time deadline. click, withText and texts work on live view trees and skip views that are
 * not VISIBLE. login fills the form and waits for the tab bar, so it must run on a freshly
 * launched activity.
 */
package gr.dorrafen.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import gr.dorrafen.clearview.R;

import gr.dorrafen.main.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Does the host's part for the app: builds MainActivity and runs its main looper. */
public final class App {
    private App() {}

    /** Creates, starts and resumes MainActivity, as the launcher does. */
    public static ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start and resume until it is visible; idle then
        // runs what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Nothing posted to the paused main looper runs until this is called, so every step that
        // should let the app react goes through it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most timeoutMillis. */
    public static boolean waitFor(long timeoutMillis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) return true;
            } catch (Exception e) {
                // not there yet
            }
            // The deadline is checked after the condition, so the condition is tried at least once
            // even with a timeout of 0; a condition that never holds makes this a fixed wait with
            // the looper running.
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the wait as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Signs in through the login form as a user does, and waits for the tab bar. */
    public static boolean login(MainActivity activity, String user, String password, String projectCode) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.project_code)).setText(projectCode);
        // The login button is found by its shown text, so the form must be on screen.
        click(withText(activity.getWindow().getDecorView(), activity.getString(R.string.TEXT_LOGIN)));
        return waitFor(10000, () -> activity.findViewById(R.id.button_home) != null);
    }

    /** Taps a view and runs what it posts. */
    public static void click(View view) {
        // performClick runs the listener at once; idle then runs whatever it posted.
        view.performClick();
        idle();
    }

    /** The first shown view below root whose text is the given text, or null. */
    public static View withText(View root, String text) {
        // Views that are INVISIBLE or GONE are skipped together with all their children.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Only an exact whole-text match counts; contentEquals compares the characters without
        // converting spans.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Searches depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the shown views below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty TextView adds its hint instead, so an empty input bar shows up as its hint;
            // a view with neither adds nothing.
            if (text != null && text.length() > 0) out.add(text.toString());
            else if (hint != null && hint.length() > 0) out.add(hint.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
