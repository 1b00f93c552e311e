/*
 * Helpers for the Home tests that drive MainActivity the way a user would. One set finds a list
 * row by its text and taps it through the list's item-click path. Another drags a finger down a
 * list with raw touch events. waitFor polls a condition while pushing the main looper's clock
 * forward. Two readers return the HTML last loaded into a WebView and the joined screen texts used
 * in failure messages. None of them keep state, so each reads whatever the view tree holds when it
 * is called.
 */
package gr.dorrafen.home;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What the Home tests do on the screen: tap list rows, pull lists down, let answers and animations land. */
final class HomeScreen {
    /**
     * Not instantiable: every member is a static helper.
     */
    private HomeScreen() {}

    /** The list row that shows the given text. */
    static View row(MainActivity activity, String text) {
        View row = App.withText(activity.getWindow().getDecorView(), text);
        // The message carries every text on screen, so a missing row can be diagnosed from the
        // failure alone.
        if (row == null) throw new AssertionError("no row shows \"" + text + "\": " + screen(activity));
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        // The climb stops at the direct child of the enclosing AbsListView, which is the view
        // getPositionForView expects.
        return row;
    }

    /** Taps the list row that shows the given text, as a finger on the row does. */
    static void tapRow(MainActivity activity, String text) {
        View row = row(activity, text);
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick reaches the list's item listener with the same position and id a real
        // tap yields, with no layout-exact coordinates needed.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Lets the work queued by the click run before the caller asserts.
        App.idle();
    }

    /** Drags a finger down the list by the given pixels from near its top, then lifts it. */
    static void pull(AbsListView list, int pixels) {
        // One timestamp serves as both down time and event time for every event of the gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
        // The moves come every 20 pixels from y=10. For example, pixels=100 gives moves at 10, 30,
        // …, 110, so the list sees a gradual drag.
        for (int y = 10; y <= 10 + pixels; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, y, 0));
        }
        // The release lands at exactly 10+pixels, even when the last 20-pixel step stopped short
        // of it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 10 + pixels, 0));
    }

    /** Like App.waitFor, but also moves the main looper's clock on, so the app's animations run. */
    static boolean waitFor(long timeoutMillis, Callable<Boolean> condition) {
        return App.waitFor(timeoutMillis, () -> {
            // Each poll advances the main looper by 100 ms, so timed animations progress between
            // checks instead of the condition being tested against a frozen clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** The view with the given id on the pager page that holds the given view. */
    static View onPageOf(View view, int id) {
        while (!(view.getParent() instanceof ViewPager)) view = (View) view.getParent();
        // The search runs from the page's root (the pager's direct child), so a view with the same
        // id on another page is never returned.
        return view.findViewById(id);
    }

    /** The page the web view was last given. */
    static String web(View webView) {
        // The data string passed in the web view's last load-data call, as recorded by its
        // Robolectric shadow.
        return shadowOf((WebView) webView).getLastLoadData().data;
    }

    /** The texts on the screen, joined, for messages and contains-checks. */
    static String screen(MainActivity activity) {
        // The list's toString form, for example "[a, b]", so contains-checks and messages see
        // every text.
        return App.texts(activity.getWindow().getDecorView()).toString();
    }
}
