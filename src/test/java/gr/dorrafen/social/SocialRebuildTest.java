/*
 * Types a draft into the wall's bar, has the system recreate the activity, and checks that the
 * wall and the draft come back. It then repeats this on a post's comments page. Last, Bob comments
 * on post 6 from another device, and the recreated comments page must pick that up through its
 * periodic fetch.
 */
package gr.dorrafen.social;

import static org.junit.Assert.assertTrue;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The wall and a comments page rebuilt by the system keep their drafts, and comments keep refreshing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SocialRebuildTest {

    private static final String CEREAL = "Has anyone tried the new cereal?";

    @Test
    public void draftsSurviveARebuildAndCommentsKeepArriving() throws Exception {
        StandIn.restart();
        Wall wall = new Wall();
        wall.open(CEREAL);
        wall.input().setText("half a post");

        wall.rebuild();

        assertTrue(App.waitFor(5000, () -> "Social".equals(wall.title()) && App.withText(wall.page(), CEREAL) != null));
        assertTrue("half a post".contentEquals(wall.input().getText()));

        App.click(wall.row(CEREAL).findViewById(R.id.reply_img_rl));
        assertTrue(App.waitFor(5000, () -> App.withText(wall.page(), "Not yet.") != null));
        wall.input().setText("half a comment");

        wall.rebuild();

        assertTrue(App.waitFor(5000, () -> "Comments".equals(wall.title()) && App.withText(wall.page(), "Not yet.") != null));
        assertTrue("half a comment".contentEquals(wall.input().getText()));
        // Post 6 is the cereal post whose comments page is open; the 40 s wait below covers one 30
        // s fetch with room to spare.
        Wall.bobWrites("Bob answers", 6);
        // comments are fetched again every 30 s
        assertTrue(App.waitFor(40000, () -> App.withText(wall.page(), "Bob answers") != null));
    }
}
