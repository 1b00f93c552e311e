/*
 * Walks the poll list for one member. The list's texts are compared in order, then a poll needing
 * consent is opened on its description page in a WebView. An Accept tapped while StandIn is
 * stopped shows a dialog and leaves the button usable, and a second Accept with the server back
 * opens the poll's options. Back then returns to the list.
 */
package gr.dorrafen.polls;

import static gr.dorrafen.polls.PollsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The poll list, a poll needing acceptance opened through its description page, and Back. */
@RunWith(RobolectricTestRunner.class)
public class PollListTest {

    @Test
    public void listsThePollsOpensOneNeedingAcceptanceThroughItsDescriptionAndBackReturnsToTheList() {
        StandIn.restart();
        MainActivity a = openPolls("alice", "alice123", "Which box colour do you prefer?");
        // Every text on screen is compared in exact order, including the refresh hint and each
        // poll's subtitle, so an extra or missing text fails.
        assertEquals(Arrays.asList("Polls", "Pull down to refresh", "Which box colour do you prefer?", "One vote each",
                "Should we add a night shift?", "Needs your consent"), App.texts(shown(a)));

        tapRow(shown(a), "Should we add a night shift?");
        assertTrue(App.waitFor(5000, () -> App.withText(shown(a), "Accept") != null));
        WebView description = shown(a).findViewById(R.id.descr_webwiew);
        // The description is loaded into the WebView as a data string, which the shadow keeps as
        // its last load.
        assertTrue(shadowOf(description).getLastLoadData().data.contains("Should we add a night shift?"));
        // an accept that fails for lack of the server can be tapped again
        StandIn.stop();
        App.click(shown(a).findViewById(R.id.descr_accept));
        // The failed request has up to ten seconds to show a dialog, which is dismissed before
        // Accept is tried again.
        assertTrue(App.waitFor(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().dismiss();
        StandIn.start();
        App.click(shown(a).findViewById(R.id.descr_accept));
        assertTrue(App.waitFor(5000, () -> App.withText(shown(a), "Yes") != null));
        // Once accepted, the page shows Back, the section title, the question and its two options.
        assertEquals(Arrays.asList("Back", "Polls", "Should we add a night shift?", "Yes", "No"), App.texts(shown(a)));

        App.click(App.withText(shown(a), "Back"));
        // The refresh hint showing again marks the return to the list.
        assertTrue(App.waitFor(3000, () -> App.withText(shown(a), "Pull down to refresh") != null));
        assertNotNull(App.withText(shown(a), "Which box colour do you prefer?"));
    }
}
