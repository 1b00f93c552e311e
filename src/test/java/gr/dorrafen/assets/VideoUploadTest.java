/*
 * Attaches a recorded clip from the gallery to a wall post and sends it. It then follows the
 * stored post's video_id to the video host's details and its first file, whose bytes must equal
 * the original clip. read is the helper that fetches a text response.
 */
package gr.dorrafen.assets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import gr.dorrafen.testsupport.App;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A wall post with a video: the video goes to the video host first, then the post with the video's id. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoUploadTest {

    @Test
    public void theVideoIsStoredByTheVideoHostAndThePostCarriesItsId() throws Exception {
        Media m = new Media();
        m.openWall();
        Intent gallery = m.attach("Choose a video");
        assertEquals("video/*", gallery.getType());
        m.pick(gallery, Media.clip(), "clip.mp4");
        assertTrue(App.waitFor(10000, () -> m.barRow().getChildCount() == 1));

        m.send("My morning");
        assertTrue(App.waitFor(30000, () -> Media.storedPost("My morning") != null));
        JSONObject video = Media.storedPost("My morning").getJSONArray("user_assets").getJSONObject(0).getJSONObject("user_asset");
        String id = video.getString("video_id");
        // Asks the video host for this id's details with the key K; the first entry of files holds
        // the download address.
        JSONObject details = new JSONObject(read("https://www.viddler.com/api/v2/viddler.videos.getDetails.json?key=K&video_id=" + id));
        String file = details.getJSONObject("video").getJSONArray("files").getJSONObject(0).getString("url");
        try (InputStream in = new URL(file).openStream()) {
            // Byte-for-byte equality shows the clip reached the host unchanged.
            assertArrayEquals(Media.clip(), in.readAllBytes());
        }
    }

    private static String read(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            // The whole response is read and decoded as UTF-8.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
