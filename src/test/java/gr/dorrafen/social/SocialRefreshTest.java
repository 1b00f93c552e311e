package gr.dorrafen.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Older posts on pull-down; a post sent while the stand-in is down waits and goes out once it
 * answers; another member's new post shows by itself within the refresh period.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SocialRefreshTest {

    @Test
    public void olderPostsOnPullDownQueuedPostGoesOutAndNewPostsArriveByThemselves() throws Exception {
        String data = busyWall();
        StandIn.stop();
        StandIn.start(data);
        Wall wall = new Wall();
        wall.open("Bob post 24");
        ListView list = (ListView) wall.page().findViewById(R.id.posts_listview);
        // Header views are subtracted so only post rows count; 20 of 25 shows the first load is a
        // page short of the whole list.
        assertEquals(20, list.getCount() - list.getHeaderViewsCount());

        Wall.pullDown(list);

        assertTrue(App.waitFor(5000, () -> list.getCount() - list.getHeaderViewsCount() == 25));
        // Scrolling to the top lays out the oldest post's row; withText only sees rows the list
        // currently holds as child views.
        list.setSelection(0);
        assertTrue(App.waitFor(2000, () -> App.withText(wall.page(), "Has anyone tried the new cereal?") != null));

        StandIn.stop();
        wall.write("Sent while down");
        assertTrue(App.waitFor(3000, () -> wall.pending("Sent while down") == 1));
        StandIn.start(data);
        Wall.bobWrites("Fresh from Bob", null);

        // the wall asks for recent posts every 30 s; its answer also sets the outbox going
        assertTrue(App.waitFor(40000, () -> list.getCount() - list.getHeaderViewsCount() == 27 && Wall.storedPost("Sent while down") != null));
        list.setSelection(list.getCount() - 1);
        assertTrue(App.waitFor(3000, () -> App.withText(wall.page(), "Fresh from Bob") != null && wall.pending("Sent while down") == 0));
    }

    /** The stand-in's data with 24 more wall posts by Bob, so the wall has more than one page of them. */
    private static String busyWall() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        // ids 101 to 124 and minutes_ago 59 down to 36 give each post its own id and time, with
        // Bob post 24 the newest, the one the wall opens on.
        for (int i = 1; i <= 24; i++) {
            data.getJSONArray("posts").put(new JSONObject().put("id", 100 + i).put("wall", true).put("user", 3)
                    .put("body", "Bob post " + i).put("minutes_ago", 60 - i));
        }
        File file = File.createTempFile("busy-wall", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }
}
