package gr.dorrafen.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.utils.FullScreenImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: a post's pictures full screen: previous and next, the info bar that hides, zoom. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    @Test
    public void tappingAPicturePagesThroughThePostsPictures() throws Exception {
        Media m = new Media();
        Media.bobPosts("Two boxes", 0xCC3366, 0x3366CC);
        m.openWall();
        assertTrue(App.waitFor(10000, () -> App.withText(m.page(), "Two boxes") != null));
        ViewGroup grid = (ViewGroup) m.row("Two boxes").findViewById(R.id.post_entry_thumbgrid);
        System.out.println("GRID " + grid.getChildCount());
        App.click(grid.getChildAt(0).findViewById(R.id.asset_thumbnail));
        Intent started = shadowOf(m.activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), started.getComponent().getClassName());
        FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class, started).setup().get();
        View next = full.findViewById(R.id.butNext), previous = full.findViewById(R.id.butPrev);
        System.out.println("NEXT " + next.isEnabled() + " PREV " + previous.isEnabled());
        gr.dorrafen.assets.AssetInfo a = gr.dorrafen.ui.generic.Globals.galleryItemsInfoShowing.get(0).imageInfo;
        System.out.println("ASSET " + a.id + " " + a.needsUploadAction + " L=" + a.addressLarge + " O=" + a.addressOriginal + " F=" + a.filePathToUpload);
        App.waitFor(5000, () -> false);
        System.out.println("DRAWABLE " + full.fullScreenImage.getDrawable());
        assertTrue(App.waitFor(10000, () -> Media.showsColour(full.fullScreenImage, 0xCC3366)));
        App.click(next);
        assertTrue(App.waitFor(10000, () -> Media.showsColour(full.fullScreenImage, 0x3366CC)));
        System.out.println("NEXT " + next.isEnabled() + " PREV " + previous.isEnabled());
    }
}
