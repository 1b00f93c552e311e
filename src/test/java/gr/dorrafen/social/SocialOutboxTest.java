package gr.dorrafen.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A post queued while the stand-in is down still settles after the wall was closed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SocialOutboxTest {

    @Test
    public void aQueuedPostSettlesAfterTheWallWasClosed() throws Exception {
        StandIn.restart();
        Wall wall = new Wall();
        wall.open("Has anyone tried the new cereal?");
        StandIn.stop();
        wall.write("Sent while down");
        assertTrue(App.waitFor(3000, () -> wall.pending("Sent while down") == 1));
        wall.back();
        StandIn.start();

        // the Home list refreshed by hand answers, and that sets the outbox going
        Wall.pullDown((ListView) wall.page().findViewById(R.id.home_welcome_listview));

        assertTrue(App.waitFor(5000, () -> Wall.storedPost("Sent while down") != null));
        wall.open("Sent while down");
        assertEquals(0, wall.pending("Sent while down"));
    }
}
