/*
 * Checks that a poll whose answer comes back null is treated as unanswered. The server's data
 * gains a null_answer flag on the poll that already has a vote, and after the poll is opened the
 * screen lists exactly Back, the title, the question and all three options.
 */
package gr.dorrafen.polls;

import static gr.dorrafen.polls.PollsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A server that sends an unanswered poll's answer as null still gets the member's vote. */
@RunWith(RobolectricTestRunner.class)
public class PollNullAnswerTest {

    @Test
    public void aPollWhoseAnswerComesAsNullStillOffersItsOptions() {
        startWith("\"votes\": {\"3\": 1}}", "\"votes\": {\"3\": 1}, \"null_answer\": true}");
        MainActivity a = openPolls("alice", "alice123", "Which box colour do you prefer?");
        tapRow(shown(a), "Which box colour do you prefer?");
        // Green showing means the options have been drawn; the full text list is then compared in
        // order.
        assertTrue(App.waitFor(5000, () -> App.withText(shown(a), "Green") != null));
        assertEquals(Arrays.asList("Back", "Polls", "Which box colour do you prefer?", "Blue", "Green", "Red"), App.texts(shown(a)));
    }
}
