/*
 * Walks the Rooms tab through RoomsScreen: the room list, the one-topic Welcome room that opens
 * straight on its posts with no whiteboard, and Packaging ideas with its topic chooser, where a
 * hidden topic won't open. Back is followed from each level to the list. StandIn is restarted
 * first, so the rooms and posts come from its starting data.
 */
package gr.dorrafen.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rooms, a single-topic room, a room's topics (hidden ones stay shut), and Back. */
@RunWith(RobolectricTestRunner.class)
public class RoomsBrowseTest {

    @Test
    public void roomsLeadToTopicsAndPostsAndBackLeadsOut() {
        StandIn.restart();
        RoomsScreen s = new RoomsScreen();
        assertTrue(App.texts(s.page()).containsAll(List.of("Welcome room", "Say hello", "Packaging ideas")));

        s.tap("Welcome room");   // one topic: its posts at once; this room has no whiteboard
        assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "Hi, I'm Bob. I love big breakfasts.") != null));
        assertEquals("Introduce yourself", s.title());
        assertNull(App.withText(s.page(), "Show whiteboard"));
        s.back();
        assertTrue(App.waitFor(3000, () -> "Rooms".equals(s.title())));

        s.tap("Packaging ideas");
        assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "Old designs") != null));
        assertEquals("Choose a topic", s.title());
        s.tap("Old designs");   // hidden by the stand-in
        // The title staying "Choose a topic" is the check that the tap opened nothing.
        assertEquals("Choose a topic", s.title());

        s.tap("Colours");
        assertTrue(App.waitFor(5000, () -> App.withText(s.page(), "The blue one stands out.") != null));
        // Colours opens its whiteboard on a first visit; hideWhiteboard waits for it and shuts it
        // before Back.
        s.hideWhiteboard();
        s.back();
        assertTrue(App.waitFor(3000, () -> "Choose a topic".equals(s.title())));
        // Two Backs: from the topic to the chooser, then from the chooser to the rooms.
        s.back();
        assertTrue(App.waitFor(3000, () -> "Rooms".equals(s.title())));
        assertTrue(App.texts(s.page()).contains("Welcome room"));
    }
}
