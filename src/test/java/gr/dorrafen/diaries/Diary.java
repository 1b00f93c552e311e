/*
 * Drives the Diaries screens the way a user would. Views are found by text through App.withText or
 * by walking the view tree: list rows by their adapter item's title, calendar days by the cell's
 * own texts. Time moves only through ShadowLooper and ShadowSystemClock, so each action idles the
 * main looper for a set span to let posted and delayed UI work run. server reads StandIn with the
 * current user's api key. holdStandIn pauses the StubServer process with SIGSTOP, so requests hang
 * until SIGCONT.
 */
package gr.dorrafen.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import gr.dorrafen.calendar.CellView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.user.MainUserInfo;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** What the diary tests do as a user: sign in, open a diary, tap days, rows and answers. */
final class Diary {
    /**
     * Locale.UK makes format and parse use English month names whatever the JVM's default locale
     * is.
     */
    static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK);

    private Diary() {}

    /** Starts the stand-in afresh, signs in as alice and opens the Diaries tab. */
    static MainActivity signInToDiaries() {
        StandIn.restart();
        MainActivity a = App.launch().get();
        assertTrue(App.login(a, "alice", "alice123", "demo"));
        // "Tasks" is awaited first, as the sign that login has finished, before Diaries is tapped.
        assertTrue(App.waitFor(10000, () -> shown(a, "Tasks")));
        App.click(a.findViewById(R.id.button_diaries));
        assertTrue(App.waitFor(10000, () -> shown(a, "Breakfast diary")));
        return a;
    }

    /** Opens the Breakfast diary from the list and waits for its month. */
    static void openBreakfastDiary(MainActivity a) {
        tapRow(a, "Breakfast diary");
        // Day 1's cell exists once the month grid is drawn; hasRetrievedInfo also requires the
        // diary's data to have arrived, so dots and greyed days reflect it.
        assertTrue(App.waitFor(10000, () -> cell(a, 1) != null && a.diariesMainFragment.pageAdapter.calendarFragment.diaryInfo.hasRetrievedInfo));
    }

    static View screen(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    static boolean shown(MainActivity a, String text) {
        return App.withText(screen(a), text) != null;
    }

    /** Whether a shown list holds a row with the given title, in view or not. */
    static boolean listed(MainActivity a, String title) {
        // Walks adapter items, not child views, so rows scrolled out of view are found too.
        List<AdapterView<?>> lists = new ArrayList<AdapterView<?>>();
        collectLists(screen(a), lists);
        for (AdapterView<?> list : lists) {
            for (int i = 0; i < list.getCount(); i++) {
                if (title.equals(title(list.getItemAtPosition(i)))) return true;
            }
        }
        return false;
    }

    /**
     * Only these three item types carry a title here; any other item gives null, which never
     * equals a title.
     */
    private static String title(Object item) {
        return item instanceof GeneralInfo ? ((GeneralInfo) item).title
                : item instanceof GeneralQuestion ? ((GeneralQuestion) item).title
                : item instanceof DiaryEntryInfo ? ((DiaryEntryInfo) item).title : null;
    }

    /** Taps the row of a shown list whose item has the given title, scrolling it into view first. */
    static void tapRow(MainActivity a, String title) {
        List<AdapterView<?>> lists = new ArrayList<AdapterView<?>>();
        collectLists(screen(a), lists);
        for (AdapterView<?> list : lists) {
            for (int i = 0; i < list.getCount(); i++) {
                if (!title.equals(title(list.getItemAtPosition(i)))) continue;
                // setSelection brings the row on screen and idle lets the list lay it out, so
                // getChildAt finds it. Children are indexed from the first visible position: item
                // 12 with first visible 10 is child 2.
                list.setSelection(i);
                App.idle();
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                App.idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + title + "\"");
    }

    private static void collectLists(View view, List<AdapterView<?>> out) {
        // Hidden subtrees are skipped, so lists on pages that are not shown are never tapped.
        // GridView is left out because the month grid is reached through cell instead.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AdapterView && !(view instanceof GridView)) out.add((AdapterView<?>) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectLists(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The cell of the given day of the shown month, or null. */
    static CellView cell(MainActivity a, int day) {
        GridView grid = (GridView) a.findViewById(R.id.gridview);
        if (grid == null) return null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            CellView c = (CellView) grid.getChildAt(i);
            // Cells of the neighbouring months are skipped, so day 1 picks this month's 1 and
            // never next month's; the day must equal one of the cell's texts exactly.
            if (!c.isFromNextMonth && !c.isFromPreviousMonth && App.texts(c).contains(String.valueOf(day))) return c;
        }
        return null;
    }

    static String monthTitle(MainActivity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    /** Pages with Previous and Next to the month of the given day. */
    static void show(MainActivity a, LocalDate date) {
        YearMonth target = YearMonth.from(date);
        // At most 24 steps are taken, after which the assert below fails. Each step clicks
        // Previous if the shown month is later than the target, otherwise Next: a target two
        // months back takes two Previous clicks.
        for (int i = 0; i < 24 && !monthTitle(a).equals(MONTH.format(target)); i++) {
            boolean back = YearMonth.parse(monthTitle(a), MONTH).isAfter(target);
            App.click(a.findViewById(back ? R.id.previous : R.id.next));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // lets the grid lay out its new days
        }
        assertEquals(MONTH.format(target), monthTitle(a));
    }

    /** Taps a day with a finger: once (then waits out the double-tap time) or twice. */
    static void tapDay(MainActivity a, int day, boolean twice) {
        CellView c = cell(a, day);
        assertNotNull("day " + day, c);
        touch(c, MotionEvent.ACTION_DOWN);
        touch(c, MotionEvent.ACTION_UP);
        if (twice) {
            // Moving the clock on 100 ms places the second tap within the double-tap window of the
            // first.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            touch(c, MotionEvent.ACTION_DOWN);
            touch(c, MotionEvent.ACTION_UP);
        }
        // Both paths end with 500 ms of looper time, which also lets work posted by the taps run
        // before the caller checks the screen.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the same time and the point 5,5 inside the cell; the event is recycled
        // after dispatch because obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Types into the text box under the question with the given title. */
    static void answer(MainActivity a, String question, String text) {
        View title = App.withText(screen(a), question);
        assertNotNull(question, title);
        // The box is searched under the title's parent, so it is the first EditText in that
        // question's block. requestFocus is asserted, so a field that cannot take focus fails
        // here.
        EditText box = edit((View) title.getParent());
        assertTrue(box.requestFocus());
        box.setText(text);
        App.idle();
    }

    /** Taps the choice button under the question with the given title, which opens its options page. */
    static void choose(MainActivity a, String question) {
        View title = App.withText(screen(a), question);
        assertNotNull(question, title);
        // choose and choice both look for question_phrase under the title's parent, which is that
        // question's choice button.
        App.click(((View) title.getParent()).findViewById(R.id.question_phrase));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The text on the choice button under the question with the given title. */
    static String choice(MainActivity a, String question) {
        View title = App.withText(screen(a), question);
        assertNotNull(question, title);
        return ((TextView) ((View) title.getParent()).findViewById(R.id.question_phrase)).getText().toString();
    }

    /** Presses the Back key. */
    static void back(MainActivity a) {
        a.onBackPressed();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Taps the Save button of the entry page. */
    static void save(MainActivity a) {
        App.click(App.withText(screen(a), "Save"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Searches depth-first and returns the first EditText it meets, or null when the subtree has
     * none.
     */
    static EditText edit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown rows of the day's entries: each as its texts, with "pending" when its spinner shows. */
    static List<String> dayRows(MainActivity a) {
        ListView list = (ListView) a.findViewById(R.id.diary_entries_listview);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as pending while its loadingPanel is VISIBLE, and only rows on screen
            // are read. A row with the texts "Entry - 06:45" and "Android" and a visible spinner
            // becomes "Entry - 06:45 Android pending".
            boolean pending = row.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE;
            rows.add(String.join(" ", App.texts(row)) + (pending ? " pending" : ""));
        }
        return rows;
    }

    static AlertDialog dialog() {
        // Robolectric keeps the most recently shown dialog; this is null when none has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogText(AlertDialog d) {
        return String.join(" ", App.texts(d.getWindow().getDecorView()));
    }

    /** What the stand-in answers now for a GET the app also makes, as alice. */
    static String server(String path) throws Exception {
        // Uses the api_key of whoever is signed in now, so the answer matches what the app itself
        // would fetch.
        return StandIn.call(path + "?api_key=" + MainUserInfo.getInstance().api_key, null);
    }

    /** Freezes (true) or thaws (false) the stand-in process this test run started, so requests wait unanswered. */
    static void holdStandIn(boolean hold) throws Exception {
        // Finds, among this JVM's descendant processes, the first whose command line mentions
        // StubServer.java, and throws if there is none.
        ProcessHandle server = ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("StubServer.java")).findFirst()
                .orElseThrow(() -> new IllegalStateException("no stand-in process"));
        // kill -STOP suspends the process without closing its sockets, so connections hang instead
        // of failing; -CONT resumes it. waitFor blocks until kill has ended.
        new ProcessBuilder("kill", hold ? "-STOP" : "-CONT", String.valueOf(server.pid())).start().waitFor();
    }
}
