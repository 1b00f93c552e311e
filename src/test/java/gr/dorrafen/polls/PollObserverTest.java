/*
 * Signs in as olga, opens a poll and, without tapping any option, waits up to five seconds for the
 * chart. It then checks that the page holds only the two navigation texts and the poll title with
 * its answer count. The slices string has to match what chart() returns character for character,
 * because chart() collapses the loaded data to one line.
 */
package gr.dorrafen.polls;

import static gr.dorrafen.polls.PollsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An observer member (utype 1) sees a poll's chart at once, with no options to vote on. */
@RunWith(RobolectricTestRunner.class)
public class PollObserverTest {

    @Test
    public void anObserverSeesTheChartAtOnce() {
        StandIn.restart();
        MainActivity a = openPolls("olga", "olga123", "Which box colour do you prefer?");
        tapRow(shown(a), "Which box colour do you prefer?");
        String slices = "[{ name: 'Blue', y: 100.0, color: '#3a87ad' },{ name: 'Green', y: 0.0, color: '#468847' },"
                + "{ name: 'Red', y: 0.0, color: '#b94a48' }]";
        // chart() returns null until the chart panel is visible, so the wait keeps polling until
        // this exact slice list appears. Blue at 100.0 together with "1 people" below means the
        // single recorded answer is for Blue.
        assertTrue(App.waitFor(5000, () -> slices.equals(chart(shown(a)))));
        assertEquals(Arrays.asList("Back", "Polls", "Which box colour do you prefer?\n1 people answered this poll"), App.texts(shown(a)));
    }
}
