package gr.dorrafen.social;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** What the wall tests do on the Home tab as a member would, and what another member does elsewhere. */
final class Wall {

    /**
     * Kept so rebuild can recreate the same activity; activity is re-read from it afterwards.
     */
    private final ActivityController<MainActivity> controller;
    /**
     * Replaced by rebuild, so views fetched before a rebuild belong to the old activity; the
     * helpers below always start from this field.
     */
    MainActivity activity;

    /** Starts the app and signs alice in through the login form. */
    Wall() {
        controller = App.launch();
        activity = controller.get();
        // Fails the test at construction if the tab bar does not appear within login's wait.
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
    }

    /** The system rebuilds the activity (as on turning the device) while the process lives on. */
    void rebuild() {
        controller.recreate();
        activity = controller.get();
        App.idle();
    }

    /** Opens the wall from Home's Social row and waits until it shows the given post. */
    void open(String shownPost) {
        // The Social row may not be shown yet right after login, so open waits for it before
        // tapping.
        assertTrue(App.waitFor(5000, () -> App.withText(home(), "Social") != null));
        tapRow(home(), "Social");
        assertTrue(App.waitFor(5000, () -> App.withText(page(), shownPost) != null));
    }

    View home() {
        return activity.getWindow().getDecorView();
    }

    /** The page on view in the Home tab. */
    View page() {
        // Reads targetFragment on every call, so after a reply tap, back or a rebuild this returns
        // the page shown now.
        return activity.homeMainFragment.pageAdapter.targetFragment.getView();
    }

    String title() {
        return ((TextView) page().findViewById(R.id.top_title)).getText().toString();
    }

    EditText input() {
        return (EditText) page().findViewById(R.id.edittextfield);
    }

    View sendButton() {
        return page().findViewById(R.id.post_sendbutton);
    }

    /** Types into the page's input bar and taps Send. */
    void write(String text) {
        input().setText(text);
        // Idling between setText and the tap lets text listeners run first; Send has no click
        // listener until the bar holds text.
        App.idle();
        App.click(sendButton());
    }

    void back() {
        App.click(page().findViewById(R.id.home_back_button));
    }

    /** The shown post or comment row whose text is body. */
    View row(String body) {
        View row = App.withText(page(), body);
        // The failure lists every shown text on the page so the test output shows what was there
        // instead.
        if (row == null) throw new AssertionError("no row shows \"" + body + "\": " + App.texts(page()));
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        return row;
    }

    /** The row's texts: author, time, text, like count and label, reply count and label. */
    List<String> rowTexts(String body) {
        return App.texts(row(body));
    }

    /** How many progress indicators the row shows (one while it waits to be sent). */
    int pending(String body) {
        // Counts the children of the row's loading_container: 1 while the post waits to be sent, 0
        // once it has settled.
        return ((ViewGroup) row(body).findViewById(R.id.loading_container)).getChildCount();
    }

    /** Taps the list row that shows the given text. */
    static void tapRow(View root, String text) {
        View row = App.withText(root, text);
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        // performItemClick needs the adapter position and id, so both are read from the list for
        // this row, as a real tap would pass them.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }

    /** Scrolls the list to its top and drags a finger down it past its header, then lifts it. */
    static void pullDown(ListView list) {
        // Selecting 0 first puts the list at its top, where a downward drag reaches past the
        // header.
        list.setSelection(0);
        App.idle();
        float x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // All events share down time t; moves run every 20 px from y 30 to 610 with event times t
        // + y, and the lift at t + 700 ends a 600 px drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 610; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 610, 0));
        App.idle();
    }

    // ---- bob, on another device, talking to the stand-in directly

    static String bobKey() throws Exception {
        JSONObject login = new JSONObject().put("login", "bob").put("password", "bob123");
        // Each call signs Bob in through user_sessions/save and takes api_key from the reply's
        // user object.
        return new JSONObject(call("user_sessions/save", login)).getJSONObject("user").getString("api_key");
    }

    /** Bob posts on the wall, or comments on a post when parent is not null; returns the new id. */
    static int bobWrites(String body, Integer parent) throws Exception {
        JSONObject save = new JSONObject().put("api_key", bobKey()).put("social_comment", new JSONObject().put("body", body));
        // parent goes as a string; with it the save makes a comment under that post instead of a
        // wall post.
        if (parent != null) save.put("parent", String.valueOf(parent));
        return new JSONObject(call("social_comments/save", save)).getJSONObject("social_comment").getInt("id");
    }

    /** The wall's post with this text as the stand-in holds it, or null. */
    static JSONObject storedPost(String body) throws Exception {
        // Lists the social comments as Bob sees them and matches body exactly; the first one
        // listed wins when two share a text.
        JSONArray all = new JSONObject(call("social_comments.json?api_key=" + bobKey(), null)).getJSONArray("social_comments");
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i).getJSONObject("social_comment");
            if (body.equals(post.getString("body"))) return post;
        }
        return null;
    }

    /** The texts of the comments the stand-in holds for a post. */
    static String storedComments(int post) throws Exception {
        // Returns the whole reply as text, so callers test it with contains, as SocialCommentsTest
        // does for a quoted body.
        return new JSONObject(call("social_comments/" + post + ".json?api_key=" + bobKey(), null)).toString();
    }

    private static String call(String path, JSONObject body) throws Exception {
        // A null body makes StandIn.call send a GET; any body makes it a POST.
        return StandIn.call(path, body == null ? null : body.toString());
    }
}
