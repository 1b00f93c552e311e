/*
 * Helpers shared by the polls tests. openPolls signs in and switches tabs, and shown returns the
 * pager's current page so that every lookup is scoped to it. tapRow and confirm drive lists and
 * dialogs, chart reads what the chart WebView was last given, and call talks to StandIn directly.
 * Each action ends with App.idle, so the next read sees the UI after queued work has run. call
 * takes the api key from MainUserInfo, so it works only after a sign-in.
 */
package gr.dorrafen.polls;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.user.MainUserInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** What the polls tests do and read on the screen, and the member's own calls to the stand-in. */
final class PollsUi {
    private PollsUi() {}

    /** Signs in and opens the Polls tab, waiting for the given poll in the list. */
    static MainActivity openPolls(String user, String password, String firstPoll) {
        MainActivity activity = App.launch().get();
        if (!App.login(activity, user, password, "demo")) throw new AssertionError("login failed");
        App.click(activity.findViewById(R.id.button_polls));
        // The wait's result is ignored; a poll that never shows makes the later tapRow fail
        // instead.
        App.waitFor(10000, () -> App.withText(shown(activity), firstPoll) != null);
        return activity;
    }

    /** The page the tab's pager shows. */
    static View shown(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Asks the adapter for the fragment at the pager's current index and returns its root
        // view, so texts on other pages are never matched.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** Taps the list row that shows the text. */
    static void tapRow(View root, String text) {
        // Climbs from the matched text view to the direct child of the AdapterView, because
        // performItemClick needs that row and its position.
        View row = App.withText(root, text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // Fires the list's item click with the row, its position and the id the adapter reports
        // for that position, as a finger tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }

    /** Taps OK in the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** The slices the poll page's chart was loaded with, one line, or null before any chart. */
    static String chart(View page) {
        WebView webView = page.findViewById(R.id.polls_webview);
        // Robolectric keeps the last loadDataWithBaseURL call; null means no chart page has been
        // loaded yet.
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        // A page loaded into a hidden container still counts as no chart, which is why the tests
        // wait for a visible one.
        if (load == null || page.findViewById(R.id.polls_webview_rl).getVisibility() != View.VISIBLE) return null;
        // Keeps only the text between "var data = " and the next semicolon, matching across lines,
        // then drops CRLF breaks. For example, "var data = [{a},\r\n{b}];" gives "[{a},{b}]".
        return load.data.replaceAll("(?s).*var data = (.*?);.*", "$1").replace("\r\n", "");
    }

    /** Starts the stand-in afresh on a copy of its data file in which the text is replaced. */
    static void startWith(String text, String replacement) {
        try {
            String data = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8);
            // Fails at once if the text is absent, because replace would otherwise start StandIn
            // on unchanged data without any sign.
            if (!data.contains(text)) throw new AssertionError("not in the data file: " + text);
            // Writes the edited copy under target, so stubs/data.json stays as it is for other
            // tests.
            Files.write(Paths.get("target/polls-data.json"), data.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        StandIn.stop();
        StandIn.start("target/polls-data.json");
    }

    /** Sends a call to the stand-in with the signed-in member's key, as another device of theirs would. */
    static String call(String path, String jsonBody) {
        String key = MainUserInfo.getInstance().api_key;
        try {
            // With a null body this is a GET, and api_key is appended after "?" or after "&" if
            // the path already has a query; for example, polls/show/1.json becomes
            // polls/show/1.json?api_key= followed by the key. With a body, the key goes in by
            // replacing KEY.
            return StandIn.call(path + (jsonBody == null ? (path.contains("?") ? "&" : "?") + "api_key=" + key : ""),
                    jsonBody == null ? null : jsonBody.replace("KEY", key));
        } catch (Exception e) {
            // Checked exceptions are wrapped, so callers inside waitFor lambdas need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }
}
