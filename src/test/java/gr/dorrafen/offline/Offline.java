/*
 * Helpers shared by the offline tests. They find views by the text they show, tap rows, tabs and
 * buttons as a member would, wait for texts, switch the reported network, and query or reseed
 * StandIn. Every lookup starts from MainActivity's decor view through App's helpers, and several
 * actions idle the main looper so their effects are in place for the next check. data() and
 * PostsChange let a test start StandIn from an edited copy of its data file. server() signs its
 * requests with the current member's api_key, so it only works after a login.
 */
package gr.dorrafen.offline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import gr.dorrafen.calendar.CellView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.user.MainUserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/** What the offline tests do on the screen as a member would, and what they ask the stand-in. */
final class Offline {
    private Offline() {}

    static View screen(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    static boolean shows(MainActivity a, String text) {
        return App.withText(screen(a), text) != null;
    }

    /** Waits until the screen shows every text given. */
    static boolean waitShows(MainActivity a, String... texts) {
        // Polls for up to ten seconds until every text is present in the same check; with no texts
        // given, the condition is true.
        return App.waitFor(10000, () -> {
            for (String text : texts) if (!shows(a, text)) return false;
            return true;
        });
    }

    /** Whether the offline bar shows on the screen. */
    static boolean offlineBar(MainActivity a) {
        // The offline bar is recognised by its exact text and nothing else.
        return shows(a, "No connection: showing saved content");
    }

    /** Taps the list row that shows the text. */
    static void tapRow(MainActivity a, String text) {
        View row = App.withText(screen(a), text);
        if (row == null) throw new AssertionError("no row \"" + text + "\" in " + App.texts(screen(a)));
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick goes through the list's item click listener with the row's position and
        // id, and App.idle then runs whatever the click posted.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }

    static void tab(MainActivity a, int button) {
        App.click(a.findViewById(button));
    }

    /** The view with the id in the row that shows the text. */
    static View rowPart(MainActivity a, String text, int id) {
        View row = App.withText(screen(a), text);
        if (row == null) throw new AssertionError("no row \"" + text + "\" in " + App.texts(screen(a)));
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    /** Whether the row that shows the text has its "waiting to be sent" indicator. */
    static boolean pending(MainActivity a, String text) {
        // A row counts as pending while its loading_container holds any child; an empty container
        // means the item was sent.
        return ((ViewGroup) rowPart(a, text, R.id.loading_container)).getChildCount() > 0;
    }

    /** Types into the input bar of the Home tab's page and taps Send. */
    static void write(MainActivity a, String text) {
        // targetFragment is the page Home's pager adapter holds at the moment, which is the wall
        // or a post's comments, whichever is open.
        View page = a.homeMainFragment.pageAdapter.targetFragment.getView();
        ((EditText) page.findViewById(R.id.edittextfield)).setText(text);
        // The looper is idled between typing and tapping, so work posted by the text change has
        // run before Send is tapped.
        App.idle();
        App.click(page.findViewById(R.id.post_sendbutton));
    }

    /** Opens Home's wall, and from it the comments of the post with the text when it is not null. */
    static void openWall(MainActivity a, String post, String comment) {
        // Each failed wait throws with every text on screen, which shows where the app actually
        // is.
        if (!waitShows(a, "Social")) throw new AssertionError(App.texts(screen(a)).toString());
        tapRow(a, "Social");
        if (!waitShows(a, post)) throw new AssertionError(App.texts(screen(a)).toString());
        if (comment != null) {
            // The reply control in the post's row opens that post's comments.
            App.click(rowPart(a, post, R.id.reply_img_rl));
            if (!waitShows(a, comment)) throw new AssertionError(App.texts(screen(a)).toString());
        }
    }

    /** The day's cell of the shown month. */
    static CellView cell(MainActivity a, int day) {
        GridView grid = (GridView) a.findViewById(R.id.gridview);
        // A missing grid makes cell return null, so callers can poll cell(a, 1) != null until the
        // calendar shows. Cells spilling in from the next or previous month are skipped;
        // otherwise, for example, a 30 from the month before could be matched.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            CellView c = (CellView) grid.getChildAt(i);
            if (!c.isFromNextMonth && !c.isFromPreviousMonth && App.texts(c).contains(String.valueOf(day))) return c;
        }
        return null;
    }

    /** Double-taps a day of the shown month, which opens a new entry for it. */
    static void doubleTapDay(MainActivity a, int day) {
        CellView c = cell(a, day);
        // Two down/up pairs 100 ms apart on Robolectric's clock make a double tap; the main looper
        // is then run 500 ms ahead so delayed handlers fire.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Fills the Breakfast diary's two required answers on the open entry page and taps Save. */
    static void saveBreakfast(MainActivity a, String eaten) {
        // Each answer's control is found under the parent of its question text: the first EditText
        // for the text answer, and question_phrase for the choice.
        View title = App.withText(screen(a), "What did you eat?");
        EditText box = edit((View) title.getParent());
        box.requestFocus();
        box.setText(eaten);
        App.idle();
        App.click(((View) App.withText(screen(a), "Did you eat at home?").getParent()).findViewById(R.id.question_phrase));
        // The choice opens a list; after Yes is picked, Back is pressed and then Save is tapped,
        // with the looper advanced 100 ms after each step.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        tapRow(a, "Yes");
        a.onBackPressed();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        App.click(App.withText(screen(a), "Save"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static EditText edit(View view) {
        // Depth-first search that returns the first EditText in child order, or null when there is
        // none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Makes the device's network go away or come back, as the system tells the app. */
    static void network(MainActivity a, boolean on) {
        // The shadow's active network becomes connected Wi-Fi or none, which is what the app reads
        // when it checks. The broadcast with EXTRA_NO_CONNECTIVITY is what tells its receivers
        // that the network changed.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
        a.sendBroadcast(change);
        App.idle();
    }

    /**
     * The stand-in's data file with the given changes to its posts, written to a temporary file
     * whose path is returned, so that the stand-in starts again with the same state.
     */
    static String data(PostsChange posts) throws Exception {
        // stubs/data.json is read relative to the working directory, and the change edits its
        // posts array in place before the copy is written.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        posts.apply(data.getJSONArray("posts"));
        File file = File.createTempFile("offline-data", ".json");
        // The copy is removed when the JVM exits, not when the test ends, so a later start in the
        // same run can still use it.
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    interface PostsChange {
        void apply(JSONArray posts) throws Exception;
    }

    /** What the stand-in answers to a GET the app also makes, with the signed-in member's key. */
    static String server(String path) throws Exception {
        // api_key is joined with & when the path already has a query; for example,
        // groups/2.json?topic_id=2 gets &api_key= added, while social_comments.json gets
        // ?api_key=.
        return call(path + (path.contains("?") ? "&" : "?") + "api_key=" + MainUserInfo.getInstance().api_key, null);
    }

    /** A call to the stand-in as another device would make it. */
    static String call(String path, JSONObject body) throws Exception {
        // A null body is passed on as null; otherwise its JSON text is passed.
        return StandIn.call(path, body == null ? null : body.toString());
    }
}
