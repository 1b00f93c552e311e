/*
 * Posts a video id as the other user, waits for the post's thumbnail to become the play drawable,
 * and taps it; it then opens a topic's whiteboard and taps the board's last page. Both taps must
 * start a viewer intent for the stream address that the video host gives, which assertPlays
 * checks.
 */
package gr.dorrafen.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.ui.generic.WhiteboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A video in a post and on a topic's whiteboard plays from the stream address the video host gives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayVideoTest {
    /**
     * The stream address expected for this clip, which assertPlays compares with the started
     * intent's data.
     */
    private static final String STREAM = "https://www.viddler.com/files/wbclip1.mp4";

    @Test
    public void aPostsVideoAndTheWhiteboardsVideoStartAPlayer() throws Exception {
        Media m = new Media();
        Media.bobPosts("Watch this", "wbclip1");
        m.openWall();
        assertTrue(App.waitFor(10000, () -> App.withText(m.page(), "Watch this") != null));
        // the thumbnail turns into a play button once the stream address is known
        assertTrue(App.waitFor(20000, () -> {
            ImageView thumb = (ImageView) m.row("Watch this").findViewById(R.id.asset_thumbnail);
            // The drawable's source resource id identifies the play image; until the address is
            // known, the thumbnail shows something else.
            return shadowOf(thumb.getDrawable()).getCreatedFromResId() == R.drawable.video_play;
        }));
        // Drains every intent already started, so the next one taken is the player started by the
        // tap.
        while (shadowOf(m.activity).getNextStartedActivity() != null) { }
        App.click(m.row("Watch this").findViewById(R.id.asset_thumbnail));
        assertPlays(shadowOf(m.activity).getNextStartedActivity());

        App.click(m.activity.findViewById(R.id.button_rooms));
        m.tapRow("Packaging ideas");
        m.tapRow("Colours");   // a first visit opens the board
        assertTrue(App.waitFor(10000, () -> WhiteboardView.INSTANCE != null && WhiteboardView.INSTANCE.getParent() != null));
        ViewGroup pages = WhiteboardView.INSTANCE.findViewById(R.id.whiteboard_content_layout);
        // The video page is taken to be the last child of the board's content layout.
        View videoPage = pages.getChildAt(pages.getChildCount() - 1);
        App.click(videoPage);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        assertTrue(App.waitFor(20000, () -> shadowOf(m.activity).peekNextStartedActivity() != null));
        assertPlays(shadowOf(m.activity).getNextStartedActivity());
    }

    private static void assertPlays(Intent player) {
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        assertEquals(STREAM, player.getData().toString());
    }
}
