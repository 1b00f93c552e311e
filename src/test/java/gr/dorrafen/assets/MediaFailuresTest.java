/*
 * Runs three failed attachments in a row on one wall, each followed by a send: a cancelled video
 * recording, a gallery pick whose media entry has no file path, and an empty video that the video
 * host refuses. Every send must still reach the backend. Only the last attachment leaves a
 * thumbnail, an error dialog and a kept local copy.
 */
package gr.dorrafen.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import gr.dorrafen.testsupport.App;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** A camera given up on, or a picked picture without a file path, attaches nothing and blocks no send; a video the video host refuses is left out of the post, and its copy kept. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFailuresTest {

    @Test
    public void aCancelledCameraAndARefusedVideo() throws Exception {
        Media m = new Media();
        m.openWall();
        // A cancelled result with null data, which the app must ignore without crashing.
        shadowOf(m.activity).receiveResult(m.attach("Record a video"), Activity.RESULT_CANCELED, null);
        // The condition is always false, so this simply waits the full second for any late work,
        // and its result is ignored.
        App.waitFor(1000, () -> false);
        // The bar row may not exist yet, so null counts as empty.
        assertTrue(m.barRow() == null || m.barRow().getChildCount() == 0);
        m.send("Nothing to show");
        assertTrue(App.waitFor(20000, () -> Media.storedPost("Nothing to show") != null));

        // a picked picture the store has no file path for attaches nothing and blocks no send
        shadowOf(m.activity).receiveResult(m.attach("Choose a photo"), Activity.RESULT_OK, new Intent().setData(PhoneMedia.hold(null)));
        App.waitFor(1000, () -> false);
        assertTrue(m.barRow() == null || m.barRow().getChildCount() == 0);
        m.send("Picture gone");
        assertTrue(App.waitFor(20000, () -> Media.storedPost("Picture gone") != null));

        // an empty recording: the video host answers 400, the post goes without it
        m.pick(m.attach("Choose a video"), new byte[0], "empty.mp4");
        assertTrue(App.waitFor(10000, () -> m.barRow().getChildCount() == 1));
        // Listed before sending so that the same files can be checked again after the refusal.
        File[] copies = new File(Environment.getExternalStorageDirectory(), "SavedPhotos").listFiles();
        assertTrue(copies != null && copies.length > 0);
        m.send("Empty one");
        assertTrue(App.waitFor(30000, () -> Media.storedPost("Empty one") != null));
        // The refused video is dropped from the post, which is stored with no assets.
        assertEquals(0, Media.storedPost("Empty one").getJSONArray("user_assets").length());
        Dialog refused = ShadowAlertDialog.getLatestDialog();
        // The dialog shows only the status code and its OK button.
        assertEquals(Arrays.asList("400", "OK"), App.texts(refused.getWindow().getDecorView()));
        // the refused video was not stored anywhere, so the app keeps its own copy of it
        for (File copy : copies) assertTrue(copy.getName(), copy.exists());
    }
}
