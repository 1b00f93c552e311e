package gr.dorrafen.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Read a post's comments and write one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SocialCommentsTest {

    private static final String CEREAL = "Has anyone tried the new cereal?";

    @Test
    public void replyShowsThePostAndItsCommentsAndStoresANewOne() throws Exception {
        StandIn.restart();
        Wall wall = new Wall();
        wall.open(CEREAL);

        App.click(wall.row(CEREAL).findViewById(R.id.reply_img_rl));

        assertTrue(App.waitFor(5000, () -> "Comments".equals(wall.title()) && App.withText(wall.page(), "Not yet.") != null));
        assertEquals(Arrays.asList("Bob", " - 2 hours ago", CEREAL, "1", "Likes", "1", "Reply"), wall.rowTexts(CEREAL));
        // A comment row holds only author, time and body, while the post's header row also carries
        // its like and reply counts and labels.
        assertEquals(Arrays.asList("Alice", " - 1 hour ago", "Not yet."), wall.rowTexts("Not yet."));

        // the space kept under the list grows with the input bar, as on the wall
        View spacer = wall.page().findViewById(R.id.behind_edit);
        int oneLine = spacer.getLayoutParams().height;
        wall.input().setText("Me too\nand my sister\nand her friend");
        // A condition that never holds turns waitFor into a half-second wait that keeps running
        // the main looper, so the layout change that resizes the spacer is done before its height
        // is read again.
        App.waitFor(500, () -> false);
        assertTrue(spacer.getLayoutParams().height > oneLine);

        wall.write("Me too");

        assertEquals("", wall.input().getText().toString());
        assertTrue(App.waitFor(5000, () -> Wall.storedComments(6).contains("\"Me too\"")));
        // Index 5 of the row's texts is the reply count (author, time, body, like count, like
        // label, reply count, reply label), so "2" shows the new comment counted.
        assertTrue(App.waitFor(3000, () -> "2".equals(wall.rowTexts(CEREAL).get(5)) && App.withText(wall.page(), "Me too") != null));
        wall.back();
        assertTrue(App.waitFor(3000, () -> "Social".equals(wall.title())));
        assertEquals("2", wall.rowTexts(CEREAL).get(5));
    }
}
