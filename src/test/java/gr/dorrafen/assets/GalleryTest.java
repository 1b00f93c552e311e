/*
 * Posts two single-colour pictures as the other user, opens the first from the post's thumbnail
 * grid, and checks that the full-screen activity steps through both, with previous and next
 * enabled only where a neighbour exists. It then moves the main looper's clock to check the info
 * bar's five-second hide and its tap toggling. Finally it feeds two-finger MotionEvents to check
 * zoom and its four-times cap. pinch sends the gesture and scale reads the result back from the
 * image matrix.
 */
package gr.dorrafen.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.utils.FullScreenImageActivity;
import gr.dorrafen.utils.FullScreenImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** A post's pictures full screen: previous and next, the info bar that hides, zoom. */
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
        App.click(grid.getChildAt(0).findViewById(R.id.asset_thumbnail));
        Intent started = shadowOf(m.activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), started.getComponent().getClassName());

        FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class, started).setup().get();
        View next = full.findViewById(R.id.butNext), previous = full.findViewById(R.id.butPrev);
        // Pictures arrive asynchronously, so the centre pixel's colour is polled for up to twenty
        // seconds rather than checked once.
        assertTrue(App.waitFor(20000, () -> Media.showsColour(full.fullScreenImage, 0xCC3366)));
        // On the first of two pictures only next can be enabled, and after one step the two states
        // swap.
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
        App.click(next);
        assertTrue(App.waitFor(20000, () -> Media.showsColour(full.fullScreenImage, 0x3366CC)));
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());

        // the info bar hides after 5 seconds; a tap on the picture shows it, another hides it
        assertEquals(View.VISIBLE, full.containerPhotoInfo.getVisibility());
        // Advancing the paused main looper by five seconds runs any delayed hide that was
        // scheduled when the activity started.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, full.containerPhotoInfo.getVisibility());
        App.click(full.fullScreenImage);
        assertEquals(View.VISIBLE, full.containerPhotoInfo.getVisibility());
        App.click(full.fullScreenImage);
        assertEquals(View.INVISIBLE, full.containerPhotoInfo.getVisibility());

        // spreading two fingers zooms the picture, at most four times its fitted size
        float fitted = scale(full.fullScreenImage);
        // Half-spans of 50 to 150 mean the finger distance grows from 100 to 300, a factor of
        // three, so the check below needs only more than 1.5.
        pinch(full.fullScreenImage, 50, 150);
        float once = scale(full.fullScreenImage);
        // Half-spans of 20 to 380 are a 19-fold spread, far past the cap, so the scale must land
        // at four times the fitted value within 0.01.
        pinch(full.fullScreenImage, 20, 380);
        assertTrue(once > fitted * 1.5f);
        assertEquals(fitted * 4, scale(full.fullScreenImage), 0.01f);
    }

    /**
     * Reads the horizontal scale entry of the view's image matrix, which equals the zoom only
     * while scaling stays uniform.
     */
    private static float scale(FullScreenImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the view's middle row, moved apart from the given distance to the other. */
    private static void pinch(View view, float fromHalfSpan, float toHalfSpan) {
        // Both fingers sit on the horizontal centre line, mirrored about the middle, so the pinch
        // focus stays at the view's centre.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer ids must differ, so the second finger gets id 1 while the first keeps the
        // default 0.
        props[1].id = 1;
        float half = fromHalfSpan;
        // The first finger goes down alone, at step 0's left position, before the second finger
        // joins.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - half, cy, 0));
        for (int step = 0; step <= 10; step++) {
            // Linear interpolation over ten steps: for 50 to 150, step 5 gives a half-span of 100.
            half = fromHalfSpan + (toHalfSpan - fromHalfSpan) * step / 10;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - half; a.y = cy; b.x = cx + half; b.y = cy;
            // Step 0 announces the second finger going down, with pointer index 1 packed into the
            // action's index bits; later steps are moves of both fingers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Event times advance by 10 ms a step from the shared down time, and no finger-up
            // events are ever sent.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step, action, 2, props, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Pending main-thread work runs here so that the matrix reflects the gesture before scale
        // reads it.
        App.idle();
    }
}
