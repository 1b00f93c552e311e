/*
 * One long test drives RefreshableListView with raw touch events, first on the Home welcome list
 * and then on the Tasks list. The mark is 56 dp converted to pixels. The test checks that the
 * header grows with half the finger travel and that its label switches past the mark. A release
 * back under the mark must not refresh. A release past it must show "Loading…" until a reply or a
 * failure closes the header. Stopping StandIn produces the failure, which the offline bar on the
 * same pager page shows.
 */
package gr.dorrafen.home;

import static gr.dorrafen.home.HomeScreen.onPageOf;
import static gr.dorrafen.home.HomeScreen.tapRow;
import static gr.dorrafen.home.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.RefreshableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * On the Home welcome list and the Tasks list: the header follows the finger, a release
 * past the mark refreshes, and the header closes when the answer (or the failure) arrives, also
 * after the app was paused and resumed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class PullToRefreshTest {

    @Test
    public void aPullPastTheMarkRefreshesAndTheHeaderClosesWhenTheAnswerArrives() {
        StandIn.start();
        ActivityController<MainActivity> controller = App.launch();
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        assertTrue(waitFor(10000, () -> App.withText(screen, "Welcome Alice") != null));
        RefreshableListView list = (RefreshableListView) activity.findViewById(R.id.home_welcome_listview);
        View header = list.findViewById(R.id.refreshable_list_header);
        TextView text = (TextView) list.findViewById(R.id.refreshable_list_text);
        // Looked up only on the pager page that holds this list.
        View offline = onPageOf(list, R.id.connection_status_ll);
        // The mark in pixels, for example 56 at density 1.0 and 112 at density 2.0.
        int mark = Math.round(56 * activity.getResources().getDisplayMetrics().density);

        // the header follows the finger at half its travel; back under the mark, a release refreshes nothing
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
        // The first move, 30 px below the down, opens the pull.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 40, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 40 + mark, 0));
        // The finger is now one mark beyond the first move, and the header is expected at half
        // that: with mark 56, a height of 28.
        assertEquals(mark / 2, header.getLayoutParams().height);
        assertEquals("Pull down to refresh", text.getText().toString());
        // Three marks past: the header would be 1.5 marks tall, above the mark, so the label
        // flips.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 40 + 3 * mark, 0));
        assertEquals("Release to refresh", text.getText().toString());
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, 40 + mark, 0));
        // Released back at one mark, where the header is half a mark tall, below the mark.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 40 + mark, 0));
        assertEquals("Pull down to refresh", text.getText().toString());
        // The header animates shut; the wait advances the clock until its height is 0.
        assertTrue(waitFor(2000, () -> header.getLayoutParams().height == 0));

        // released past the mark with no server: it loads, then closes on the failure
        StandIn.stop();
        // Four marks of travel gives a header twice the mark, enough to trigger a refresh.
        HomeScreen.pull(list, 4 * mark);
        assertEquals("Loading…", text.getText().toString());
        // The generous timeout leaves room for the failed request to come back; all three signs of
        // the finished refresh must hold together.
        assertTrue(waitFor(15000, () -> offline.getVisibility() == View.VISIBLE
                && header.getLayoutParams().height == 0 && "Pull down to refresh".contentEquals(text.getText())));

        // and refreshes again once the server is back
        StandIn.start();
        HomeScreen.pull(list, 4 * mark);
        assertEquals("Loading…", text.getText().toString());
        // With the server back, the same pull succeeds and the offline bar hides again.
        assertTrue(waitFor(15000, () -> offline.getVisibility() == View.GONE
                && header.getLayoutParams().height == 0 && "Pull down to refresh".contentEquals(text.getText())));

        // after a pause (another app in front) the Tasks list still gets its answer
        controller.pause();
        // A pause and resume between the refreshes; the Tasks list must still refresh afterwards.
        controller.resume();
        tapRow(activity, "Tasks");
        assertTrue(waitFor(5000, () -> App.withText(screen, "My tasks") != null));
        RefreshableListView tasks = (RefreshableListView) activity.findViewById(R.id.index_listview);
        View tasksHeader = tasks.findViewById(R.id.refreshable_list_header);
        TextView tasksText = (TextView) tasks.findViewById(R.id.refreshable_list_text);
        HomeScreen.pull(tasks, 4 * mark);
        assertEquals("Loading…", tasksText.getText().toString());
        assertTrue(waitFor(15000, () -> tasksHeader.getLayoutParams().height == 0 && "Pull down to refresh".contentEquals(tasksText.getText())));
        // The list still holds its rows after the refreshed answer arrives.
        assertTrue(App.withText(screen, "Shopping lab") != null);
    }
}
