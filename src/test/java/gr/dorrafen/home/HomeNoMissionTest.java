/*
 * Starts StandIn on no-mission-project.json and signs in. Home must still reach its welcome text,
 * and the Tasks list must open showing its empty text.
 */
package gr.dorrafen.home;

import static gr.dorrafen.home.HomeScreen.tapRow;
import static gr.dorrafen.home.HomeScreen.waitFor;
import static org.junit.Assert.assertTrue;

import android.view.View;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a project with no mission: its page notification comes without a notifier, and Home still fills. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeNoMissionTest {

    @Test
    public void aPageWithoutNotifierStillLetsHomeFill() {
        StandIn.start("src/test/resources/gr/dorrafen/home/no-mission-project.json");
        MainActivity activity = App.launch().get();
        View screen = activity.getWindow().getDecorView();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        // The welcome text is the proof that Home filled despite the missing mission.
        assertTrue(waitFor(10000, () -> App.withText(screen, "Welcome Alice") != null));

        tapRow(activity, "Tasks");
        assertTrue(waitFor(5000, () -> App.withText(screen, "Nothing to do yet, check later") != null));
    }
}
