package gr.dorrafen.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 2: a wall post with a photo from the gallery: the photo goes first, then the post with its id. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {

    @Test
    public void thePhotoIsUploadedAndThePostShowsItFromTheServer() throws Exception {
        Media m = new Media();
        m.openWall();
        Intent gallery = m.attach("Choose a photo");
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        m.pick(gallery, Media.jpeg(0xCC3366, 400, 300), "pink.jpg");
        assertTrue(App.waitFor(10000, () -> m.barRow().getChildCount() == 1));

        m.send("My breakfast");
        assertTrue(App.waitFor(20000, () -> Media.storedPost("My breakfast") != null));
        JSONObject post = Media.storedPost("My breakfast");
        System.out.println("POST " + post);
        assertTrue(App.waitFor(20000, () -> {
            ViewGroup grid = (ViewGroup) m.row("My breakfast").findViewById(R.id.post_entry_thumbgrid);
            System.out.println("GRID " + (grid == null ? null : grid.getChildCount()));
            ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.asset_thumbnail);
            return Media.showsColour(thumb, 0xCC3366);
        }));
        File dir = new File(Environment.getExternalStorageDirectory(), "SavedPhotos");
        System.out.println("LEFT " + java.util.Arrays.toString(dir.list()));
    }
}
