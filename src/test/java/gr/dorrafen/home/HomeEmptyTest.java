/*
 * Starts StandIn on empty-project.json and signs in. On this project Home must have a Profile row,
 * no Social row and no count on Tasks. The Tasks and News lists must show their check-later texts.
 * The blogs tab must show the tasks text without the news text.
 */
package gr.dorrafen.home;

import static gr.dorrafen.home.HomeScreen.row;
import static gr.dorrafen.home.HomeScreen.screen;
import static gr.dorrafen.home.HomeScreen.tapRow;
import static gr.dorrafen.home.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a project with no wall, no items and no news: no Social row, and the lists
 * show the server's "check later" texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeEmptyTest {

    @Test
    public void anEmptyProjectHasNoSocialRowAndItsListsSayCheckLater() {
        StandIn.start("src/test/resources/gr/dorrafen/home/empty-project.json");
        MainActivity activity = App.launch().get();
        View screen = activity.getWindow().getDecorView();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        // Our mission showing marks Home as filled before its rows are checked.
        assertTrue(waitFor(10000, () -> App.withText(screen, "Our mission") != null));
        assertNotNull(row(activity, "Profile"));
        assertNull(screen(activity), App.withText(screen, "Social"));
        // With no items, the Tasks row's count view is GONE rather than showing zero.
        assertEquals(View.GONE, row(activity, "Tasks").findViewById(R.id.tasks_index).getVisibility());

        tapRow(activity, "Tasks");
        assertTrue(waitFor(5000, () -> App.withText(screen, "Nothing to do yet, check later") != null));
        assertNotNull(App.withText(screen, "My tasks"));
        App.click(App.withText(screen, "Back"));
        // Back must leave the list, so its empty text disappears.
        assertTrue(waitFor(5000, () -> App.withText(screen, "Nothing to do yet, check later") == null));

        tapRow(activity, "News");
        assertTrue(waitFor(5000, () -> App.withText(screen, "No news yet, check later") != null));

        App.click(activity.findViewById(R.id.button_blogs));
        assertTrue(waitFor(10000, () -> App.withText(screen, "Nothing to do yet, check later") != null));
        // The news text must not show here; the full screen dump is the failure message.
        assertFalse(screen(activity), App.texts(screen).contains("No news yet, check later"));
    }
}
