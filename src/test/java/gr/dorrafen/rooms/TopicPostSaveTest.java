/*
 * Posts in Colours, likes Bob's post and comments on it, then leaves the topic and reopens it,
 * checking that all three come back on the next load. StandIn is restarted first, so the counts
 * start from its starting data.
 */
package gr.dorrafen.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A post, a like and a comment in a topic, each shown again on the next load. */
@RunWith(RobolectricTestRunner.class)
public class TopicPostSaveTest {

    /**
     * A post already in Colours in the starting data.
     */
    private static final String BOBS = "The blue one stands out.";

    @Test
    public void postLikeAndCommentAreKeptForTheNextLoad() {
        StandIn.restart();
        RoomsScreen s = new RoomsScreen();
        s.openTopic("Colours");
        // The board opens on a first visit and is hidden before anything is typed.
        s.hideWhiteboard();
        ((EditText) s.page().findViewById(R.id.edittextfield)).setText("Red catches my eye");
        App.click(s.page().findViewById(R.id.post_sendbutton));
        assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "Red catches my eye") != null));

        App.click(s.rowPart(BOBS, R.id.like_img_rl));
        // The counter must read 1 straight after the click, before any reload.
        assertEquals("1", s.rowText(BOBS, R.id.like_img_counter));

        App.click(s.rowPart(BOBS, R.id.reply_img_rl));
        assertTrue(App.waitFor(5000, () -> "Comments".equals(s.title())));
        ((EditText) s.page().findViewById(R.id.edittextfield)).setText("I agree");
        App.click(s.page().findViewById(R.id.post_sendbutton));
        assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "I agree") != null));

        // Back from the comments to the topic, then from the topic to its chooser.
        s.back();
        s.back();
        assertTrue(App.waitFor(3000, () -> "Choose a topic".equals(s.title())));
        s.tap("Colours");   // the next load
        assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "Red catches my eye") != null));
        // The condition is always false, so this waits the full second and lets the loaded rows
        // settle before their counts are read.
        App.waitFor(1000, () -> false);
        assertEquals("1", s.rowText(BOBS, R.id.like_img_counter));
        assertEquals("Likes", s.rowText(BOBS, R.id.like_title));
        // The comment count must survive the reload too, and opening the replies must show the
        // comment again.
        assertEquals("1", s.rowText(BOBS, R.id.reply_img_counter));
        App.click(s.rowPart(BOBS, R.id.reply_img_rl));
        assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "I agree") != null));
    }
}
