/*
 * Signs in as bob against the default StandIn data. News must show a count of 4 and list both the
 * voucher Email and the PM. Opening the PM must show a web page titled News with the message's
 * heading and body.
 */
package gr.dorrafen.home;

import static gr.dorrafen.home.HomeScreen.onPageOf;
import static gr.dorrafen.home.HomeScreen.row;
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

/** Messages: bob's Email and PM are listed with the news, counted in its badge, and open their page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeMessagesTest {

    @Test
    public void anEmailAndAPmShowInNewsAndOpenTheirPage() {
        StandIn.start();
        MainActivity activity = App.launch().get();
        View screen = activity.getWindow().getDecorView();
        assertTrue(App.login(activity, "bob", "bob123", "demo"));
        assertTrue(waitFor(10000, () -> App.withText(screen, "Welcome Bob") != null));
        // The count sits in the row's tasks_index view, the same view Tasks uses.
        assertEquals("4", ((TextView) row(activity, "News").findViewById(R.id.tasks_index)).getText().toString());

        tapRow(activity, "News");
        assertTrue(waitFor(5000, () -> App.withText(screen, "Your voucher") != null));
        // Both messages must be listed before one is opened.
        assertNotNull(screen(activity), App.withText(screen, "A question for you"));
        tapRow(activity, "A question for you");
        View web = activity.findViewById(R.id.descr_webwiew);
        assertNotNull(screen(activity), web);
        // onPageOf finds the title on the page that holds the web view.
        assertEquals("News", ((TextView) onPageOf(web, R.id.top_title)).getText().toString());
        // HomeScreen.web returns the web view's page HTML, which is checked as text.
        String page = HomeScreen.web(web);
        assertTrue(page, page.contains("<h1>A question for you</h1>") && page.contains("<p>Could you tell us more about your boxes?</p>"));
    }
}
