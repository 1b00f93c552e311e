/*
 * Drives the app through one Media object as the signed-in user: it opens the wall, chooses the
 * camera from the photo dialog, answers the capture intent with a 2000x1500 JPEG, then checks the
 * sizes of the saved copy and its thumbnail on external storage and that the thumbnail opens a
 * full-screen view. It then attaches a gallery picture inside a new diary entry, so the same Media
 * state carries across both screens.
 */
package gr.dorrafen.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.utils.FullScreenImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A photo from the camera in a wall post's bar, and one from the gallery in a diary entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachTest {

    @Test
    public void photosFromTheCameraAndTheGalleryShowInTheBarAndTheEntry() throws Exception {
        Media m = new Media();
        m.openWall();
        App.click(m.page().findViewById(R.id.post_photobutton));
        // The dialog's buttons must come out in exactly this order, with Cancel last.
        assertEquals(Arrays.asList("Take a photo", "Choose a photo", "Record a video", "Choose a video", "Cancel"),
                App.texts(m.activity.findViewById(R.id.assetInputDialogContainer)));
        Intent camera = m.choose("Take a photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Worked example for the copy: 2000x1500 halves once to 1000x750, where the 750 side is
        // already below 960, so no second halving happens.
        m.shoot(camera, Media.jpeg(0x3366CC, 2000, 1500));
        assertTrue(App.waitFor(10000, () -> m.barRow().getChildCount() == 1));
        assertTrue(m.page().findViewById(R.id.post_sendbutton).hasOnClickListeners());
        // the copy is halved until a side is below 960 px, and has a thumbnail beside it
        List<String> sizes = new ArrayList<String>();
        // listFiles returns null if the folder was never made, which would fail here with a
        // NullPointerException rather than an assertion.
        for (File f : new File(Environment.getExternalStorageDirectory(), "SavedPhotos").listFiles()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight, without decoding the pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            sizes.add((f.getName().endsWith("T.jpg") ? "thumb " : "copy ") + o.outWidth + "x" + o.outHeight);
        }
        // Directory order is not fixed, so natural ordering puts "copy" ahead of "thumb" before
        // the comparison.
        sizes.sort(null);
        assertEquals(Arrays.asList("copy 1000x750", "thumb 110x86"), sizes);
        // the thumbnail opens the photo full screen, from the phone
        App.click(m.barRow().getChildAt(0).findViewById(R.id.asset_thumbnail));
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
        // only what was started after it.
        Intent started = shadowOf(m.activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), started.getComponent().getClassName());
        // The full-screen activity is built separately from the recorded intent, since the test
        // framework records the start but does not launch it.
        FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class, started).setup().get();
        assertTrue(Media.showsColour(full.fullScreenImage, 0x3366CC));

        m.openNewDiaryEntry();
        App.click(m.activity.findViewById(R.id.asset_input_button));
        // waitFor polls for up to ten seconds because the row fills only after the gallery result
        // has been handled, not at once.
        m.pick(m.choose("Choose a photo"), Media.jpeg(0x33AA55, 300, 300), "green.jpg");
        ViewGroup entryRow = (ViewGroup) m.activity.findViewById(R.id.asset_scrollview);
        assertTrue(App.waitFor(10000, () -> entryRow.getChildCount() == 1));
    }
}
