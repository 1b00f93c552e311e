/*
 * Checks how the app's repeating background threads behave when MainActivity is destroyed and then
 * launched again in the same JVM. After signing in and opening a post's comments, all three
 * repeaters must be running. After destroy, none may be running. After the relaunch, the same
 * three must be running again. running() takes a sorted snapshot of live threads whose class is in
 * the app's package, so each check compares exact lists and a thread started twice would show up
 * as an extra entry.
 */
package gr.dorrafen.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The outbox and the posts and comments refreshers stop when MainActivity's window goes,
 * and every one that was running starts again, once, when a MainActivity comes back in the same
 * process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class BackgroundServicesTest {

    /**
     * These are sorted class names, in the same order running() sorts into, so the list can be
     * compared with equals.
     */
    private static final List<String> ALL = Arrays.asList(
            "gr.dorrafen.posts.PostEntryInfo$TaskRepeater", "gr.dorrafen.posts.PostsManager$TaskRepeater",
            "gr.dorrafen.ui.generic.CVSaveManager$TaskRepeater");

    @Test
    public void theyStopWithTheWindowAndAllStartAgainWhenItComesBack() {
        StandIn.start();
        ActivityController<MainActivity> app = App.launch();
        assertTrue(App.login(app.get(), "alice", "alice123", "demo"));
        Offline.openWall(app.get(), "Has anyone tried the new cereal?", "Not yet.");
        assertEquals(ALL, running());

        app.pause().stop().destroy();
        // The result of waitFor is not checked here; the assertEquals below is what fails if
        // threads are still alive after three seconds.
        App.waitFor(3000, () -> running().isEmpty());
        assertEquals(Collections.emptyList(), running());

        MainActivity back = App.launch().get();
        assertTrue(Offline.waitShows(back, "Comments", "Not yet."));
        assertTrue(App.waitFor(3000, () -> running().equals(ALL)));
    }

    /** The app's background threads alive now, by class, one entry each. */
    private static List<String> running() {
        List<String> names = new ArrayList<String>();
        // getAllStackTraces returns every live thread in the JVM, so library and runner threads
        // are dropped by the package prefix of their class, not by their thread name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getClass().getName();
            if (thread.isAlive() && name.startsWith("gr.dorrafen.")) names.add(name);
        }
        Collections.sort(names);
        return names;
    }
}
