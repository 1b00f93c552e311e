/*
 * Signs in and leaves Home for Diaries at once, while Home's first answer may still be on the way.
 * Returning to Home must show alice's welcome text.
 */
package gr.dorrafen.home;

import static gr.dorrafen.home.HomeScreen.waitFor;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home shows its welcome page again when it was left while its first answer was on the way. */
@RunWith(RobolectricTestRunner.class)
public class HomeReturnTest {

    @Test
    public void homeLeftBeforeItsAnswerShowsTheWelcomePageOnReturn() {
        StandIn.start();
        MainActivity activity = App.launch().get();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        App.click(activity.findViewById(R.id.button_diaries));
        // The diary list being shown proves Diaries is in front before Home is tapped again.
        assertTrue(waitFor(10000, () -> App.withText(activity.getWindow().getDecorView(), "Breakfast diary") != null));

        App.click(activity.findViewById(R.id.button_home));
        // On failure the message lists every text on screen.
        assertTrue(App.texts(activity.getWindow().getDecorView()).toString(),
                waitFor(10000, () -> App.withText(activity.getWindow().getDecorView(), "Welcome Alice") != null));
    }
}
