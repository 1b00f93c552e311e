/*
 * Signs in as alice against the default StandIn data. It opens a news item's page and checks the
 * News title, its heading, its body and an image source on the project host. It then goes back out
 * to Home and opens the mission page, whose title, heading and text come from the project.
 */
package gr.dorrafen.home;

import static gr.dorrafen.home.HomeScreen.onPageOf;
import static gr.dorrafen.home.HomeScreen.screen;
import static gr.dorrafen.home.HomeScreen.tapRow;
import static gr.dorrafen.home.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A news item's page and the mission page, built from the asset pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeNewsTest {

    @Test
    public void newsAndTheMissionOpenTheirPages() {
        StandIn.start();
        MainActivity activity = App.launch().get();
        View screen = activity.getWindow().getDecorView();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        assertTrue(waitFor(10000, () -> App.withText(screen, "Welcome Alice") != null));

        tapRow(activity, "News");
        // A different news row is waited for before Welcome! is tapped, so the list is known to
        // have loaded.
        assertTrue(waitFor(5000, () -> App.withText(screen, "New lab open") != null));
        tapRow(activity, "Welcome!");
        View web = activity.findViewById(R.id.descr_webwiew);
        assertNotNull(screen(activity), web);
        assertEquals("News", ((TextView) onPageOf(web, R.id.top_title)).getText().toString());
        String page = HomeScreen.web(web);
        // The image must be referenced by its full address on the project's host.
        assertTrue(page, page.contains("<h1>Welcome!</h1>") && page.contains("<p>Thanks for joining us.</p>")
                && page.contains("src=\"https://demo.project-host.example/images/news.png\""));

        App.click(onPageOf(web, R.id.home_back_button));
        // The page's own back button removes the web view, which the wait confirms before the
        // list's Back is pressed.
        assertTrue(waitFor(5000, () -> activity.findViewById(R.id.descr_webwiew) == null));
        App.click(App.withText(screen, "Back"));
        tapRow(activity, "Welcome to the demo project");
        View missionWeb = activity.findViewById(R.id.descr_webwiew);
        assertNotNull(screen(activity), missionWeb);
        // Unlike a news item, the mission page takes its title from the project, not the word
        // News.
        assertEquals("Welcome to the demo project", ((TextView) onPageOf(missionWeb, R.id.top_title)).getText().toString());
        page = HomeScreen.web(missionWeb);
        assertTrue(page, page.contains("<h1>Welcome to the demo project</h1>") && page.contains("Our mission: learn how people start their day."));
    }
}
