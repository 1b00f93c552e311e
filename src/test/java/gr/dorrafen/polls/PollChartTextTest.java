/*
 * Checks that an option title containing a line break reaches the poll chart as a single escaped
 * name, "Red\nor pink", instead of splitting the chart's data text. The server starts with the Red
 * option's title written on two lines, and once the poll is opened the whole series text given to
 * the chart is compared within five seconds.
 */
package gr.dorrafen.polls;

import static gr.dorrafen.polls.PollsUi.*;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An option's title written on two lines reaches the chart as one text. */
@RunWith(RobolectricTestRunner.class)
public class PollChartTextTest {

    @Test
    public void anOptionTitleOnTwoLinesStaysOneTextInTheChart() {
        startWith("\"title\": \"Red\"", "\"title\": \"Red\\nor pink\"");
        MainActivity a = openPolls("olga", "olga123", "Which box colour do you prefer?");
        tapRow(shown(a), "Which box colour do you prefer?");
        // Blue holds 100 and the others 0; the line break appears as a backslash followed by n
        // inside the quoted name.
        String slices = "[{ name: 'Blue', y: 100.0, color: '#3a87ad' },{ name: 'Green', y: 0.0, color: '#468847' },"
                + "{ name: 'Red\\nor pink', y: 0.0, color: '#b94a48' }]";
        assertTrue(App.waitFor(5000, () -> slices.equals(chart(shown(a)))));
    }
}
