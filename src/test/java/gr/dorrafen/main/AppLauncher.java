/*
 * A single Robolectric test serves as a runner: it starts StandIn, launches MainActivity, waits a
 * fixed three seconds and then prints every screen text between marker lines.
 */
package gr.dorrafen.main;

import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric is its host. Starts the stand-in server, builds MainActivity,
 * runs its main looper until the screen settles and prints the texts the screen shows. Not part
 * of the test run (its name matches no test pattern); the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        StandIn.start();
        MainActivity activity = App.launch().get();
        // The condition is never true, so this always waits the full 3000 ms; the false result is
        // ignored.
        App.waitFor(3000, () -> false);
        System.out.println("---- screen ----");
        // App.texts returns the texts in the decor view's tree, one printed per line.
        for (String text : App.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        System.out.println("----------------");
    }
}
