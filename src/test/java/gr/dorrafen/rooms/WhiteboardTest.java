/*
 * Follows the whiteboard of the Colours topic: opening it from posts_slider, counting its pages
 * and dots, and opening the picture page in FullScreenImageActivity; a one-topic room must show no
 * slider. The second test edits the board's image list in stubs/data.json, restarts StandIn on the
 * edited copy and reopens the topic to see the board follow the server. It then stops StandIn to
 * see the pages kept on the device. Each test restarts StandIn before it runs.
 */
package gr.dorrafen.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.ButtonTag;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.WhiteboardView;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.FullScreenImageActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A topic's whiteboard, its pages and dots, a picture full screen, and hiding it; a room without boards shows none. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardTest {

    @Test
    public void theSliderShowsTheBoardsPagesAndAPictureFullScreen() {
        StandIn.restart();
        RoomsScreen s = new RoomsScreen();
        s.openTopic("Colours");   // a first visit opens the board by itself
        s.hideWhiteboard();
        // Hiding detaches the board: INSTANCE remains, but its parent becomes null.
        assertNull(WhiteboardView.INSTANCE.getParent());

        App.click(s.page().findViewById(R.id.posts_slider));
        assertTrue(App.waitFor(5000, () -> WhiteboardView.INSTANCE.getParent() != null));
        ViewGroup pages = WhiteboardView.INSTANCE.findViewById(R.id.whiteboard_content_layout);
        // The dots must match the pages one for one.
        assertEquals(3, pages.getChildCount());   // the text, the picture and the video
        assertEquals(3, ((ViewGroup) WhiteboardView.INSTANCE.findViewById(R.id.dots_layout)).getChildCount());
        // Each page's tag is a ButtonTag whose identity names the page's kind.
        assertEquals("image", ((ButtonTag) pages.getChildAt(1).getTag()).identity);
        assertEquals("video", ((ButtonTag) pages.getChildAt(2).getTag()).identity);

        // Robolectric only records the start of FullScreenImageActivity, so the test builds that
        // activity from the recorded intent itself and waits for the picture to load.
        App.click(pages.getChildAt(1));
        Intent started = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Globals.galleryItemsInfoShowing.get(Globals.imageIdxShowing).imageInfo.addressLarge.endsWith("/images/whiteboard.png"));
        FullScreenImageActivity picture = Robolectric.buildActivity(FullScreenImageActivity.class, started).setup().get();
        assertTrue(App.waitFor(5000, () -> picture.fullScreenImage.getDrawable() != null));

        // The one-topic "Welcome room" has no boards, also when opened after a room that has them.
        s.back();
        s.back();
        assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "Welcome room") != null));
        s.tap("Welcome room");
        assertTrue(App.waitFor(5000, () -> "Introduce yourself".equals(s.title())));
        // GONE, not INVISIBLE, so the slider takes no room at all.
        assertEquals(View.GONE, s.page().findViewById(R.id.posts_slider).getVisibility());
    }

    @Test
    public void theBoardKeepsItsPagesAndTakesTheServersWhenItNowHasMoreOrFewer() throws Exception {
        StandIn.restart();
        RoomsScreen s = new RoomsScreen();
        s.openTopic("Colours");   // the text, the picture and the video, kept on the device
        s.hideWhiteboard();
        // Read once, relative to the working directory; each round edits this original text, not
        // the previous round's copy.
        String data = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8);
        try {
            // a picture is added to the board, then all but the first picture are taken off it
            for (String images : new String[] {"[4, 10, 3]", "[4]"}) {
                Path changed = Files.createTempFile("whiteboard", ".json");
                // replace only matches the exact text "images": [4, 10], so the data must contain
                // it in that form.
                Files.write(changed, data.replace("\"images\": [4, 10]", "\"images\": " + images).getBytes(StandardCharsets.UTF_8));
                // StandIn is stopped and started on the edited copy, so the next load serves the
                // changed board.
                StandIn.stop();
                StandIn.start(changed.toString());
                s.back();
                assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "Sizes") != null));
                s.tap("Colours");   // the board opens by itself, first with the kept pages
                assertTrue(App.waitFor(5000, () -> "Colours".equals(s.title())));
                // There is one page more than the list has entries: "[4, 10, 3]" splits into 3
                // parts and gives 4 pages, while "[4]" gives 2.
                int pages = 1 + images.split(",").length;
                // The message names the round that failed.
                assertTrue(images, App.waitFor(5000, () -> ((ViewGroup) WhiteboardView.INSTANCE.findViewById(R.id.whiteboard_content_layout)).getChildCount() == pages));
                assertEquals(pages, ((ViewGroup) WhiteboardView.INSTANCE.findViewById(R.id.dots_layout)).getChildCount());
                s.hideWhiteboard();
            }
            // with no server, the board shows the pages kept from the last load
            StandIn.stop();
            s.back();
            assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "Sizes") != null));
            s.tap("Colours");
            assertTrue(App.waitFor(5000, () -> WhiteboardView.INSTANCE != null && WhiteboardView.INSTANCE.getParent() != null));
            // Two pages, the ones kept from the last round, "[4]".
            assertEquals(2, ((ViewGroup) WhiteboardView.INSTANCE.findViewById(R.id.whiteboard_content_layout)).getChildCount());
        } finally {
            // Logs out and restarts StandIn, so the tests after this one find the login form and
            // the starting data.
            MainUserInfo.getInstance().logout();
            StandIn.restart();
        }
    }
}
