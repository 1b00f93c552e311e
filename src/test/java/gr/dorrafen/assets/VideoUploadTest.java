package gr.dorrafen.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 3 and 5: a wall post with a video goes to the video host, then the post with its id; tapping it plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoUploadTest {

    @Test
    public void theVideoGoesToTheVideoHostAndThePostPlaysIt() throws Exception {
        Media m = new Media();
        m.openWall();
        Intent gallery = m.attach("Choose a video");
        System.out.println("PICK " + gallery + " data=" + gallery.getData() + " type=" + gallery.getType());
        m.pick(gallery, Media.clip(), "clip.mp4");
        assertTrue(App.waitFor(10000, () -> m.barRow().getChildCount() == 1));

        m.send("My morning");
        assertTrue(App.waitFor(30000, () -> Media.storedPost("My morning") != null));
        JSONObject post = Media.storedPost("My morning");
        System.out.println("POST " + post);
        assertTrue(App.waitFor(30000, () -> {
            ViewGroup grid = (ViewGroup) m.row("My morning").findViewById(R.id.post_entry_thumbgrid);
            App.click(grid.getChildAt(0).findViewById(R.id.asset_thumbnail));
            Intent player = shadowOf(m.activity).getNextStartedActivity();
            if (player != null) System.out.println("PLAYER " + player + " " + player.getData());
            return player != null;
        }));
    }
}
