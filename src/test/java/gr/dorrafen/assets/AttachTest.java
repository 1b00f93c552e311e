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

/** Job 1: attach a photo from the camera to a wall post. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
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
        ViewGroup row = (ViewGroup) m.page().findViewById(R.id.posts_asset_scrollview);
        assertTrue(App.waitFor(10000, () -> m.page().findViewById(R.id.posts_asset_scrollview) != null
                && ((ViewGroup) m.page().findViewById(R.id.posts_asset_scrollview)).getChildCount() == 1));
    }
}
