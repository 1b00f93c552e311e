/*
 * Opens the wall with one post written by Bob from another device and checks each row's texts in
 * order, including Likes for a liked post and Like for an unliked one. A second test renders with
 * native graphics. It checks that the input bar's hint and text reach a 4.5 contrast ratio against
 * the bar's background. It also checks that the settings and attach images hold more than one
 * opaque colour. contrast blends a colour over the background and returns the luminance ratio;
 * colours counts the distinct fully opaque pixels.
 */
package gr.dorrafen.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.StandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Open the community wall from Home's Social row and read its posts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SocialWallTest {

    @Test
    public void theWallShowsEachPostWithAuthorTimeTextAndCounts() throws Exception {
        StandIn.restart();
        Wall.bobWrites("Bob likes tea", null);
        Wall wall = new Wall();

        wall.open("Bob likes tea");

        assertEquals("Social", wall.title());
        // alice liked the older post and it has one comment; the new one has neither
        assertEquals(Arrays.asList("Bob", " - 2 hours ago", "Has anyone tried the new cereal?", "1", "Likes", "1", "Reply"),
                wall.rowTexts("Has anyone tried the new cereal?"));
        assertEquals(Arrays.asList("Bob", " - less than a minute ago", "Bob likes tea", "0", "Like", "0", "Reply"),
                wall.rowTexts("Bob likes tea"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theInputBarsHintAndTheButtonsWithoutTextCanBeRead() throws Exception {
        StandIn.restart();
        Wall wall = new Wall();
        wall.open("Has anyone tried the new cereal?");

        // The cast needs the bar's background to be a plain ColorDrawable; contrast treats its
        // colour as opaque.
        int background = ((ColorDrawable) wall.page().findViewById(R.id.editLayout).getBackground()).getColor();
        assertTrue("hint", contrast(wall.input().getCurrentHintTextColor(), background) >= 4.5);
        assertTrue("text", contrast(wall.input().getCurrentTextColor(), background) >= 4.5);
        // the header's button and the attach button show a word on their shape, not one bare colour
        assertTrue(colours(wall.page().findViewById(R.id.home_settings).getBackground()) > 1);
        assertTrue(colours(((ImageView) wall.page().findViewById(R.id.post_photobutton)).getDrawable()) > 1);
    }

    /** WCAG contrast of a colour, laid over an opaque background, against that background. */
    private static double contrast(int colour, int background) {
        // Blends each channel by alpha; for example, alpha 128 (a about 0.502) over white gives
        // roughly half the colour's channel plus half of 255, before rounding.
        float a = Color.alpha(colour) / 255f;
        int shown = Color.rgb(Math.round(Color.red(colour) * a + Color.red(background) * (1 - a)),
                Math.round(Color.green(colour) * a + Color.green(background) * (1 - a)),
                Math.round(Color.blue(colour) * a + Color.blue(background) * (1 - a)));
        // Adding 0.05 to each relative luminance and dividing the larger by the smaller gives a
        // ratio from 1 (same colour) to 21 (black on white).
        double l1 = Color.luminance(shown) + 0.05, l2 = Color.luminance(background) + 0.05;
        return Math.max(l1, l2) / Math.min(l1, l2);
    }

    /** How many colours the opaque pixels of an image drawable hold. */
    private static int colours(Drawable drawable) {
        // The cast needs a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Set<Integer> seen = new HashSet<Integer>();
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.alpha(bitmap.getPixel(x, y)) == 255) seen.add(bitmap.getPixel(x, y));
        return seen.size();
    }
}
