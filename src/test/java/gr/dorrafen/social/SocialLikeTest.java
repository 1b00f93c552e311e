package gr.dorrafen.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Like another member's post; one's own post can't be liked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SocialLikeTest {

    @Test
    public void aLikeCountsAtOnceAndOnTheStandInButNotOnOnesOwnPost() throws Exception {
        StandIn.restart();
        Wall.bobWrites("Bob likes tea", null);
        Wall wall = new Wall();
        wall.open("Bob likes tea");

        App.click(wall.row("Bob likes tea").findViewById(R.id.like_img_rl));

        // subList(3, 5) picks the like count and its label out of author, time, body, count,
        // label, reply count, reply label.
        assertEquals(Arrays.asList("1", "Likes"), wall.rowTexts("Bob likes tea").subList(3, 5));
        assertTrue(App.waitFor(5000, () -> Wall.storedPost("Bob likes tea").getInt("likes_counter") == 1));
        // Waiting a second on a condition that never holds lets pending looper work run before the
        // count is read again.
        App.waitFor(1000, () -> false);
        assertEquals(Arrays.asList("1", "Likes"), wall.rowTexts("Bob likes tea").subList(3, 5));

        wall.write("My own post");
        assertTrue(App.waitFor(5000, () -> Wall.storedPost("My own post") != null));
        App.click(wall.row("My own post").findViewById(R.id.like_img_rl));
        App.waitFor(1000, () -> false);
        assertEquals(Arrays.asList("0", "Likes"), wall.rowTexts("My own post").subList(3, 5));
        assertEquals(0, Wall.storedPost("My own post").getInt("likes_counter"));
    }
}
