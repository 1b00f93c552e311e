package gr.dorrafen.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Publish a post on the wall. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SocialPostTest {

    @Test
    public void aPostIsSentAndStoredAndTheBarClears() throws Exception {
        StandIn.restart();
        Wall wall = new Wall();
        wall.open("Has anyone tried the new cereal?");

        // no text and no photo: Send does nothing
        assertFalse(wall.sendButton().hasOnClickListeners());
        // a photo dialog closed with Cancel does not keep Send from working afterwards
        App.click(wall.page().findViewById(R.id.post_photobutton));
        assertNotNull(App.withText(wall.home(), "Choose a photo"));
        App.click(App.withText(wall.home(), "Cancel"));
        assertNull(App.withText(wall.home(), "Choose a photo"));

        wall.write("Hello from Alice");

        assertEquals("", wall.input().getText().toString());
        assertFalse(wall.sendButton().hasOnClickListeners());
        assertTrue(App.waitFor(5000, () -> Wall.storedPost("Hello from Alice") != null));
        // The row's progress-indicator count falls to 0 once the send has settled.
        assertTrue(App.waitFor(3000, () -> wall.pending("Hello from Alice") == 0));
        assertEquals(Arrays.asList("Alice", " - less than a minute ago", "Hello from Alice", "0", "Likes", "0", "Reply"),
                wall.rowTexts("Hello from Alice"));
    }
}
