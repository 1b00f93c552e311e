/*
 * Wraps the Rooms tab for the tests. The constructor launches MainActivity, logs alice in through
 * the form and opens the tab. The other methods read the page on view through page(), tap list
 * rows with real touch events, drag the posts list and hide the whiteboard. Every read calls
 * page() again, because each tap or Back can put another fragment on view. The static helpers act
 * as another member by calling StandIn directly, without the app's UI.
 */
package gr.dorrafen.rooms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.WhiteboardView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** What the Rooms tests do on the Rooms tab as a member would, and what they read off its pages. */
final class RoomsScreen {

    /**
     * Kept so that tests can check which activities were started from it.
     */
    final MainActivity activity;

    /** Starts the app, signs alice in through the login form and opens the Rooms tab. */
    RoomsScreen() {
        activity = App.launch().get();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        App.click(activity.findViewById(R.id.button_rooms));
        // The room list counts as ready once "Packaging ideas" appears.
        assertTrue(App.waitFor(5000, () -> App.withText(page(), "Packaging ideas") != null));
    }

    /** Opens a topic of the room "Packaging ideas". */
    void openTopic(String topic) {
        // The chooser loads asynchronously, so the topic's row is waited for before it is tapped.
        // The title turning into the topic's name marks its posts page as open.
        tap("Packaging ideas");
        assertTrue(App.waitFor(5000, () -> App.withText(page(), topic) != null));
        tap(topic);
        assertTrue(App.waitFor(5000, () -> topic.equals(title())));
    }

    /** The page on view in the Rooms tab. */
    View page() {
        return activity.roomsMainFragment.roomsPageAdapter.targetFragment.getView();
    }

    String title() {
        return ((TextView) page().findViewById(R.id.top_title)).getText().toString();
    }

    void back() {
        App.click(page().findViewById(R.id.home_back_button));
    }

    /** Taps a list row with the finger: down and up on it, as the list sees a tap. */
    void tap(String text) {
        // getLeft and getTop are relative to the ListView parent, so x and y are the row's centre
        // in the coordinates the list's dispatchTouchEvent expects; a row at top 120 with height
        // 80 gives y 160. Idling the main looper for 500 ms then runs the click and the work it
        // posts.
        View row = App.withText(page(), text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Scrolls the posts list to its top and drags it down past its header. */
    void pullDownPosts() {
        ListView list = page().findViewById(R.id.posts_listview);
        // setSelection(0) followed by App.idle lays out the list's head first, so the drag starts
        // with the list at its top.
        list.setSelection(0);
        App.idle();
        float x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves go every 20 px from y 30 to 410, with event time t+y: 20 moves at 1 px per ms,
        // then the up at t+500. This makes a slow 400 px drag, not a fling.
        for (int y = 30; y <= 410; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 410, 0));
        App.idle();
    }

    /** Waits for the whiteboard a first visit opens, and hides it with its handle. */
    void hideWhiteboard() {
        // Waits both for the board to exist and for it to be attached, since it opens some time
        // after the page does.
        assertTrue(App.waitFor(5000, () -> WhiteboardView.INSTANCE != null && WhiteboardView.INSTANCE.getParent() != null));
        App.click(WhiteboardView.INSTANCE.findViewById(R.id.posts_slider_hide));
    }

    /** The texts of the posts in the page's list, oldest first, each row drawn as the list draws it. */
    List<String> bodies() {
        ListView list = page().findViewById(R.id.posts_listview);
        List<String> out = new ArrayList<>();
        // Starts past the header views and asks the adapter for each row with no view to reuse, so
        // rows off screen are read too. getCount and getAdapter both include the headers, so index
        // i lines up. Rows without info_body are skipped.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            TextView body = list.getAdapter().getView(i, null, list).findViewById(R.id.info_body);
            if (body != null) out.add(body.getText().toString());
        }
        return out;
    }

    /** The view with this id in the shown row whose text is body. */
    View rowPart(String body, int id) {
        // Climbs from the text's view to the first ViewGroup ancestor that holds a view with this
        // id.
        View row = App.withText(page(), body);
        while (!(row instanceof ViewGroup) || row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    String rowText(String body, int id) {
        return ((TextView) rowPart(body, id)).getText().toString();
    }

    /** Another member, on another device: signs in to the stand-in and returns the api key. */
    static String signInElsewhere(String login, String password) throws Exception {
        // The call goes straight to StandIn, so the app's own session stays signed in as alice.
        String reply = post("user_sessions/save", new JSONObject().put("login", login).put("password", password));
        return new JSONObject(reply).getJSONObject("user").getString("api_key");
    }

    /** Another member posts in a topic of the room "Packaging ideas". */
    static void postAs(String apiKey, int topic, String body) throws Exception {
        // group_id is always 2; topic is the topic's id.
        post("topic_answers/save", new JSONObject().put("api_key", apiKey).put("topic_id", topic).put("group_id", 2)
                .put("topic_answer", new JSONObject().put("body", body)));
    }

    private static String post(String path, JSONObject body) throws Exception {
        return StandIn.call(path, body.toString());
    }
}
