/*
 * Attaches a gallery JPEG to a wall post, sends it, and checks the stored post, its thumbnail
 * address, the picture shown back in the post's grid and the removal of the local copies. It then
 * opens the post's comments, attaches another photo and sends empty text, checking that the
 * comment is stored with one asset. The comments helper reads the post's detail record as the
 * signed-in user.
 */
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A wall post with a photo from the gallery: the photo goes first, then the post with its id,
 * and the post shows the stored picture; a comment may carry only a photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {

    @Test
    public void thePhotoIsUploadedAndThePostShowsItFromTheServer() throws Exception {
        Media m = new Media();
        m.openWall();
        Intent gallery = m.attach("Choose a photo");
        // The gallery choice must start a pick intent.
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        m.pick(gallery, Media.jpeg(0xCC3366, 400, 300), "pink.jpg");
        assertTrue(App.waitFor(10000, () -> m.barRow().getChildCount() == 1));

        m.send("My breakfast");
        assertTrue(App.waitFor(20000, () -> Media.storedPost("My breakfast") != null));
        JSONObject photo = Media.storedPost("My breakfast").getJSONArray("user_assets").getJSONObject(0).getJSONObject("user_asset");
        // The stored thumb address ends with the asset's own id, which ties the post to the
        // uploaded photo.
        assertTrue(photo.getString("thumb").endsWith("/user_assets/" + photo.getInt("id") + "/thumb.jpg"));
        // The grid is looked up again on every poll, since the row may be rebuilt while the stored
        // picture loads.
        assertTrue(App.waitFor(20000, () -> {
            ViewGroup grid = (ViewGroup) m.row("My breakfast").findViewById(R.id.post_entry_thumbgrid);
            return Media.showsColour((ImageView) grid.getChildAt(0).findViewById(R.id.asset_thumbnail), 0xCC3366);
        }));
        // the sent copy and its thumbnail are gone from the phone
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "SavedPhotos").list().length);

        // a comment with a photo and no text
        App.click(m.row("My breakfast").findViewById(R.id.reply_img_rl));
        assertTrue(App.waitFor(10000, () -> App.withText(m.page(), "Comments") != null));
        m.pick(m.attach("Choose a photo"), Media.jpeg(0x33AA55, 300, 300), "green.jpg");
        assertTrue(App.waitFor(10000, () -> m.barRow() != null && m.barRow().getChildCount() == 1));
        // Empty text is sent here, with the attached photo as the comment's only content.
        m.send("");
        int post = Media.storedPost("My breakfast").getInt("id");
        // Polls the backend until exactly one comment is stored under the post.
        assertTrue(App.waitFor(20000, () -> comments(post).length() == 1));
        assertEquals(1, comments(post).getJSONObject(0).getJSONObject("comment").getJSONArray("user_assets").length());
    }

    private static JSONArray comments(int post) throws Exception {
        return Media.get("social_comments/" + post + ".json").getJSONObject("social_comment").getJSONArray("comments");
    }
}
