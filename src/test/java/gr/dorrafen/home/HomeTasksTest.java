/*
 * Robolectric tests that sign in against StandIn, open the Tasks list from the Home menu and
 * follow its rows. A room task must land on its room with the Rooms tab highlighted. A text task
 * must open a web page with its title and text and no footer. The second test checks that this
 * page's WebView follows the activity through pause and resume. Every wait goes through
 * HomeScreen.waitFor so the app's animations advance.
 */
package gr.dorrafen.home;

import static gr.dorrafen.home.HomeScreen.screen;
import static gr.dorrafen.home.HomeScreen.tapRow;
import static gr.dorrafen.home.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.user.MainUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The Tasks list, a task that opens its room in the Rooms tab, and a text task's page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeTasksTest {

    @Test
    public void aTaskOpensItsItemInItsTabAndATextTaskOpensItsPage() {
        // The server runs before launch because the login and every list load go through it.
        StandIn.start();
        MainActivity activity = App.launch().get();
        View screen = activity.getWindow().getDecorView();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        // Login returns before Home is drawn; the welcome text marks that the menu rows exist for
        // tapRow.
        assertTrue(waitFor(10000, () -> App.withText(screen, "Welcome Alice") != null));

        tapRow(activity, "Tasks");
        assertTrue(waitFor(5000, () -> App.withText(screen, "My tasks") != null));
        // All six task titles must be on screen; the screen texts are the failure message.
        for (String task : new String[] {"Welcome room", "Shopping lab", "Sleep diary", "Which box colour do you prefer?",
                "Why did you eat so early?", "Tell us about your week"}) {
            assertNotNull(screen(activity), App.withText(screen, task));
        }

        tapRow(activity, "Welcome room");
        assertTrue(waitFor(10000, () -> App.withText(screen, "Hi, I'm Bob. I love big breakfasts.") != null));
        // The highlight is read from the resource id each tab background was created from:
        // tab_bg_on for the selected tab, tab_bg for the rest.
        assertEquals(R.drawable.tab_bg_on, shadowOf(activity.findViewById(R.id.button_rooms).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.tab_bg, shadowOf(activity.findViewById(R.id.button_home).getBackground()).getCreatedFromResId());

        // After returning by the Home tab, the Tasks list is opened again from the menu to reach
        // the text task.
        App.click(activity.findViewById(R.id.button_home));
        assertTrue(waitFor(10000, () -> App.withText(screen, "Welcome Alice") != null));
        tapRow(activity, "Tasks");
        assertTrue(waitFor(5000, () -> App.withText(screen, "Tell us about your week") != null));
        tapRow(activity, "Tell us about your week");
        // The id is spelled as the layout declares it.
        View web = activity.findViewById(R.id.descr_webwiew);
        assertNotNull(screen(activity), web);
        String page = HomeScreen.web(web);
        // contains-checks tolerate any surrounding markup, and the whole page becomes the message
        // on failure.
        assertTrue(page, page.contains("<h1>Tell us about your week</h1>")
                && page.contains("<p>Think about your week and write a few lines about it on the social wall.</p>"));
        // A text task's page shows no footer.
        assertEquals(View.GONE, activity.findViewById(R.id.descr_footer).getVisibility());
    }

    @Test
    public void aTextTaskPageLeftAndReturnedToRunsItsPageAgain() {
        StandIn.start();
        ActivityController<MainActivity> app = App.launch();
        MainActivity activity = app.get();
        View screen = activity.getWindow().getDecorView();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        assertTrue(waitFor(10000, () -> App.withText(screen, "Welcome Alice") != null));
        tapRow(activity, "Tasks");
        assertTrue(waitFor(5000, () -> App.withText(screen, "Tell us about your week") != null));
        tapRow(activity, "Tell us about your week");
        // Held before the lifecycle round, so the same instance is checked after coming back.
        WebView web = activity.findViewById(R.id.descr_webwiew);

        try {
            // The member goes to another app and comes back.
            app.pause().stop();
            // Lets the lifecycle callbacks reach the web view before its shadow is asked.
            App.idle();
            assertTrue(shadowOf(web).wasOnPauseCalled());
            // restart, start and resume, in that order, bring a stopped activity back to the
            // front.
            app.restart().start().resume();
            App.idle();
            assertTrue(shadowOf(web).wasOnResumeCalled());
        } finally {
            // Runs even when an assertion fails, so no signed-in session carries over into later
            // tests in the process.
            MainUserInfo.getInstance().logout();
        }
    }
}
