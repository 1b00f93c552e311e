/*
 * Signs in as bob and declines both polls by sending user_permissions/change.json with accepted
 * set to 0. It then opens the Polls tab and expects the check-later text, the Polls title, and
 * that Back finishes the activity.
 */
package gr.dorrafen.polls;

import static gr.dorrafen.polls.PollsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With no poll left to show, the Polls tab shows the server's "check later" text under its own title, as its root. */
@RunWith(RobolectricTestRunner.class)
public class PollsEmptyTest {

    @Test
    public void withEveryPollDeclinedTheTabShowsTheCheckLaterPageTitledPollsAndBackLeaves() {
        StandIn.restart();
        MainActivity a = App.launch().get();
        assertTrue(App.login(a, "bob", "bob123", "demo"));
        // The body is non-null, so PollsUi.call adds no api_key query; instead it swaps KEY in the
        // body for bob's key.
        for (int poll = 1; poll <= 2; poll++)
            call("user_permissions/change.json", "{\"api_key\":\"KEY\",\"item_id\":\"" + poll + "\",\"item_type\":\"Poll\",\"accepted\":\"0\"}");

        App.click(a.findViewById(R.id.button_polls));
        assertTrue(App.waitFor(10000, () -> App.withText(shown(a), "No tasks for now") != null));
        // The title is read from the current pager page's own top_title view.
        assertEquals("Polls", ((TextView) shown(a).findViewById(R.id.top_title)).getText().toString());

        // the check-later page is the tab's root: Back leaves the app
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
