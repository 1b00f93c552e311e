/*
 * Provides the user actions shared by the blog tests, plus a second member acting on the server.
 * Views are found by their text through App.withText, then by climbing parents to the list row or
 * to the tagged tap area. Input is simulated with performItemClick, performClick and synthetic
 * MotionEvents. Member signs in through call and keeps its api key to post, comment and read. call
 * is the single path to the server: it turns a JSONObject body into a string and the reply back
 * into JSON.
 */
package gr.dorrafen.blogs;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.ButtonTag;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.List;

import org.json.JSONObject;

/** What the blogs tests do as a user (taps, typing, pull-down) and what another member does on the stand-in. */
final class Blogs {
    private Blogs() {}

    static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    static boolean shows(MainActivity a, String text) {
        return shows(root(a), text);
    }

    static boolean shows(View page, String text) {
        // A null page, as a fragment's getView gives when the fragment has no view, yields false
        // instead of failing.
        return page != null && App.withText(page, text) != null;
    }

    /** Signs in as alice and opens the Blogs tab, waiting for the list. */
    static MainActivity openBlogs() {
        MainActivity a = App.launch().get();
        if (!App.login(a, "alice", "alice123", "demo")) throw new AssertionError("no login");
        App.click(a.findViewById(R.id.button_blogs));
        // On timeout the error lists every text on screen, which shows what was open instead.
        if (!App.waitFor(10000, () -> shows(a, "Shopping lab"))) throw new AssertionError("no blog list: " + App.texts(root(a)));
        return a;
    }

    /** Taps the list row that shows the text. */
    static void tapRow(MainActivity a, String text) {
        // Climbs from the text view to the row, the view whose direct parent is the AdapterView,
        // so the text must lie inside a list row.
        View row = App.withText(root(a), text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick reaches the list's item-click listener with the row's position and id,
        // as a real tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }

    /** Taps the area (like or reply) of the row whose counter label is text, in the given page. */
    static void tapTagged(View page, String text) {
        // The tap area is the nearest ancestor tagged with a ButtonTag, not the counter label
        // itself.
        View v = App.withText(page, text);
        while (!(v.getTag() instanceof ButtonTag)) v = (View) v.getParent();
        App.click(v);
    }

    /**
     * Types the text into the page's input bar and presses Send, then draws the next frame at once,
     * before any reply of the server can be handled, so the screen is the one the user sees first.
     */
    static void send(MainActivity a, View page, String text) {
        ((EditText) page.findViewById(R.id.edittextfield)).setText(text);
        page.findViewById(R.id.post_sendbutton).performClick();
        View root = root(a);
        // Measures at the current size with EXACTLY and lays out in place, so the new row is drawn
        // within the same bounds without the looper advancing.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** Scrolls the list to its top and pulls it down past the header, as a finger does. */
    static void pullDown(ListView list) {
        // Scrolls to the top first, so the drag starts at the head of the list where the pull-down
        // applies.
        list.setSelection(0);
        App.idle();
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Eight moves go to y 40, 120, and so on up to 600 in steps of 80, each timed y ms after
        // the down event. The up event follows at 600 after 700 ms.
        for (int y = 40; y <= 600; y += 80) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        App.idle();
    }

    /** The list row below page that shows the given text. */
    static View row(View page, String text) {
        View row = App.withText(page, text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        return row;
    }

    /** The texts of the list row below page that shows the given text. */
    static List<String> rowOf(View page, String text) {
        return App.texts(row(page, text));
    }

    /** Whether the row that shows the text has its progress indicator, as a post or comment waiting for the server. */
    static boolean pending(View page, String text) {
        // A row counts as pending only while loading_container has a child view; an empty
        // container means the row is settled.
        return ((ViewGroup) row(page, text).findViewById(R.id.loading_container)).getChildCount() > 0;
    }

    /** Another member, signed in on the stand-in with their own key. */
    static final class Member {
        final String key;

        Member(String login, String password) throws Exception {
            // Signing in through user_sessions/save returns user.api_key, which every later call
            // of this member sends.
            key = call("user_sessions/save", new JSONObject().put("login", login).put("password", password))
                    .getJSONObject("user").getString("api_key");
        }

        JSONObject post(int lab, String body) throws Exception {
            return call("lab_answers/save", new JSONObject().put("api_key", key).put("lab_id", lab)
                    .put("lab_answer", new JSONObject().put("body", body)));
        }

        JSONObject comment(int answer, String body) throws Exception {
            return call("lab_answers/comment", new JSONObject().put("api_key", key).put("lab_answer_id", answer)
                    .put("comment", new JSONObject().put("body", body)));
        }

        JSONObject get(String path) throws Exception {
            // Appends the key as a query parameter: "labs/1" becomes "labs/1?api_key=K", and a
            // path that already holds "?x=1" gets "&api_key=K".
            return call(path + (path.contains("?") ? "&" : "?") + "api_key=" + key, null);
        }
    }

    static JSONObject call(String path, JSONObject body) throws Exception {
        // A null body is passed on as null, which get uses for reads.
        return new JSONObject(StandIn.call(path, body == null ? null : body.toString()));
    }
}
