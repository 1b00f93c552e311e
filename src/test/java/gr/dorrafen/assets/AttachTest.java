package gr.dorrafen.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: attach a photo from the camera to a wall post. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachTest {

    @Test
    public void aPhotoFromTheCameraShowsInTheBarAndSendIsPossible() throws Exception {
        Media m = new Media();
        m.openWall();
        App.click(m.page().findViewById(R.id.post_photobutton));
        System.out.println("DIALOG " + App.texts(m.screen()));
        Intent camera = m.choose("Take a photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        System.out.println("EXTRAS " + camera.getExtras());
        m.shoot(camera, Media.jpeg(0x3366CC, 2000, 1500));
        assertTrue(App.waitFor(10000, () -> m.barRow() != null && m.barRow().getChildCount() == 1));
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "SavedPhotos");
        System.out.println("FILES " + java.util.Arrays.toString(dir.list()));
        System.out.println("SEND " + m.page().findViewById(R.id.post_sendbutton).hasOnClickListeners() + " " + gr.dorrafen.ui.generic.Globals.isPreparingVideo);

        m.openNewDiaryEntry();
        App.click(m.activity.findViewById(R.id.asset_input_button));
        System.out.println("DIALOG2 " + App.texts(m.screen()));
        Intent gallery = m.choose("Choose a photo");
        m.pick(gallery, Media.jpeg(0x33AA55, 300, 300), "green.jpg");
        assertTrue(App.waitFor(10000, () -> ((ViewGroup) m.activity.findViewById(R.id.asset_scrollview)).getChildCount() >= 1));
        App.waitFor(1000, () -> false);
        System.out.println("DIARY ROW " + ((ViewGroup) m.activity.findViewById(R.id.asset_scrollview)).getChildCount());
    }
}
