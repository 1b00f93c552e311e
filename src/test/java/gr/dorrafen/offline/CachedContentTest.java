/*
 * Runs visit() twice over every cached page. The first pass is online after signing in, so each
 * page's data is fetched and stored. The second pass comes after StandIn is stopped, the network
 * is reported gone and the process is relaunched. That pass must reach the same texts from saved
 * data alone, with the offline bar on every page, so a page whose content was not saved fails at
 * its waitShows. The reply written in the first pass also checks that content the member sent is
 * saved for later.
 */
package gr.dorrafen.offline;

import static gr.dorrafen.offline.Offline.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.Relaunch;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.WhiteboardView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * What was loaded once (the wall and a post's comments, rooms, topics and a topic's posts
 * with one just written, a diary's month, a poll, a blog's posts, one's own profile) shows again
 * after the app starts anew with no server, under the offline bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class CachedContentTest {

    private static final String CEREAL = "Has anyone tried the new cereal?";

    @Test
    public void whatWasLoadedShowsAfterARestartWithoutTheServer() throws Exception {
        // restart gives the first pass a known server state, and every text waited for below comes
        // from that seeded data.
        StandIn.restart();
        ActivityController<MainActivity> app = App.launch();
        assertTrue(App.login(app.get(), "alice", "alice123", "demo"));
        visit(app.get(), false);

        // Both the server and the network are gone before the relaunch, so nothing after this
        // point can be fetched.
        StandIn.stop();
        network(app.get(), false);
        app = Relaunch.newProcess(app);
        // The home greeting shows without a new login, so the saved session has to survive the new
        // process.
        assertTrue(waitShows(app.get(), "Welcome Alice"));
        assertTrue(offlineBar(app.get()));
        visit(app.get(), true);
    }

    /** Opens each page in turn and checks what it shows; the first time, also writes in a topic. */
    private static void visit(MainActivity a, boolean offline) {
        openWall(a, CEREAL, "Not yet.");
        check(a, offline);

        tab(a, R.id.button_rooms);
        assertTrue(waitShows(a, "Packaging ideas"));
        tapRow(a, "Packaging ideas");
        assertTrue(waitShows(a, "Colours"));
        tapRow(a, "Colours");
        assertTrue(waitShows(a, "The blue one stands out."));
        // Only the online pass writes the reply; the offline pass then expects to find it among
        // the topic's saved posts.
        if (!offline) {
            // The whiteboard's posts slider is hidden before typing into the input bar of the
            // topic page held by the rooms pager adapter.
            App.waitFor(5000, () -> WhiteboardView.INSTANCE != null && WhiteboardView.INSTANCE.getParent() != null);
            App.click(WhiteboardView.INSTANCE.findViewById(R.id.posts_slider_hide));
            View page = a.roomsMainFragment.roomsPageAdapter.targetFragment.getView();
            ((EditText) page.findViewById(R.id.edittextfield)).setText("Red catches my eye");
            App.click(page.findViewById(R.id.post_sendbutton));
            // Waiting until the server's copy of topic 2 contains the reply ensures the send has
            // finished before the relaunch.
            assertTrue(App.waitFor(5000, () -> server("groups/2.json?topic_id=2").contains("Red catches my eye")));
        }
        assertTrue(waitShows(a, "Red catches my eye"));
        check(a, offline);

        tab(a, R.id.button_diaries);
        assertTrue(waitShows(a, "Breakfast diary"));
        tapRow(a, "Breakfast diary");
        // On the first of a month, yesterday falls in the previous month, so the calendar is
        // stepped back with Previous before yesterday's cell is looked up.
        LocalDate yesterday = LocalDate.now().minusDays(1);   // the stand-in's entry
        // Day 1's cell existing means the month grid has been laid out, and only then can a cell
        // be searched for.
        assertTrue(App.waitFor(10000, () -> cell(a, 1) != null));
        if (yesterday.getMonth() != LocalDate.now().getMonth()) App.click(App.withText(screen(a), "Previous"));
        assertTrue(App.waitFor(5000, () -> cell(a, yesterday.getDayOfMonth()).findViewById(30000) != null));
        check(a, offline);

        tab(a, R.id.button_polls);
        assertTrue(waitShows(a, "Which box colour do you prefer?"));
        tapRow(a, "Which box colour do you prefer?");
        assertTrue(waitShows(a, "Blue", "Green", "Red"));
        check(a, offline);

        tab(a, R.id.button_blogs);
        assertTrue(waitShows(a, "Morning routine lab"));
        tapRow(a, "Morning routine lab");
        assertTrue(waitShows(a, "Coffee first, then everything else."));
        check(a, offline);

        tab(a, R.id.button_home);
        assertTrue(waitShows(a, "Profile"));
        tapRow(a, "Profile");
        assertTrue(waitShows(a, "Member since May 2014", "Age", "34", "Sports you play", "Tennis"));
        check(a, offline);
    }

    private static void check(MainActivity a, boolean offline) {
        // The failure message lists every text on screen. In both passes, the Home tab button must
        // also be present.
        if (offline) assertTrue(App.texts(screen(a)).toString(), offlineBar(a));
        assertNotNull(a.findViewById(R.id.button_home));
    }
}
