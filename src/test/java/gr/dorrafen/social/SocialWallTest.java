package gr.dorrafen.social;

import static org.junit.Assert.assertEquals;

import gr.dorrafen.testsupport.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: open the community wall from Home's Social row and read its posts. */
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
}
