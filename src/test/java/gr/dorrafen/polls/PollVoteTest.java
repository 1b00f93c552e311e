/*
 * Takes a member from the option list through the confirm dialog to the chart, and ends with the
 * device Back returning to the poll list. The order matters: the chart is compared only after
 * StandIn reports option 2 for this member, so the counts include the new vote.
 */
package gr.dorrafen.polls;

import static gr.dorrafen.polls.PollsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Voting in an unanswered poll, the stand-in's counts in the chart, and the device's Back. */
@RunWith(RobolectricTestRunner.class)
public class PollVoteTest {

    @Test
    public void aConfirmedVoteIsCountedAndThePollShowsTheChart() {
        StandIn.restart();
        MainActivity a = openPolls("alice", "alice123", "Which box colour do you prefer?");
        tapRow(shown(a), "Which box colour do you prefer?");
        assertTrue(App.waitFor(5000, () -> App.withText(shown(a), "Green") != null));
        // Before voting, the page lists the title and one row per option, and shows no answer
        // count.
        assertEquals(Arrays.asList("Back", "Polls", "Which box colour do you prefer?", "Blue", "Green", "Red"), App.texts(shown(a)));

        tapRow(shown(a), "Green");
        // Reads the latest dialog's decor view to check that the prompt names the tapped option
        // and that it offers exactly Cancel and OK.
        assertEquals(Arrays.asList("Vote for this option?\nGreen", "Cancel", "OK"),
                App.texts(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().getDecorView()));
        confirm();

        assertTrue(App.waitFor(5000, () -> call("polls/show/1.json", null).contains("\"poll_answer\":{\"poll_option_id\":2}")));
        // Two answers, the earlier one on Blue and this one on Green, give 50.0 each and leave Red
        // at 0.0.
        String slices = "[{ name: 'Blue', y: 50.0, color: '#3a87ad' },{ name: 'Green', y: 50.0, color: '#468847' },"
                + "{ name: 'Red', y: 0.0, color: '#b94a48' }]";
        assertTrue(App.waitFor(5000, () -> slices.equals(chart(shown(a)))));
        assertEquals(Arrays.asList("Back", "Polls", "Which box colour do you prefer?\n2 people answered this poll"), App.texts(shown(a)));

        a.onBackPressed();
        // "Pull down to refresh" is the text that marks the poll list page.
        assertTrue(App.waitFor(3000, () -> App.withText(shown(a), "Pull down to refresh") != null));
    }
}
