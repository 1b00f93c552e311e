/*
 * Votes in a poll while StandIn is stopped and checks that the vote shows offline and is counted.
 * It then drops the app's in-memory singletons to act as a new process and relaunches against a
 * restarted StandIn. The second half relies on whatever CVSaveManager wrote to files outliving the
 * reset, because only static fields and the save queue are cleared. The last check reads the poll
 * back through PollsUi.call, using the api key MainUserInfo holds after the relaunch.
 */
package gr.dorrafen.polls;

import static gr.dorrafen.polls.PollsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.StateVars;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A vote that cannot reach the server waits in the outbox and is counted in the chart; after
 * the app restarts, the restored vote goes out for the option the member chose.
 */
@RunWith(RobolectricTestRunner.class)
public class PollQueuedVoteTest {

    @Test
    public void aPendingVoteIsCountedAndAfterARestartGoesOutForTheChosenOption() {
        StandIn.restart();
        MainActivity a = openPolls("alice", "alice123", "Which box colour do you prefer?");
        tapRow(shown(a), "Which box colour do you prefer?");
        // Waits for the option rows so that tapRow can find "Red" once StandIn is stopped.
        assertTrue(App.waitFor(5000, () -> App.withText(shown(a), "Red") != null));

        StandIn.stop();
        tapRow(shown(a), "Red");
        confirm();
        assertTrue(App.waitFor(5000, () -> App.withText(shown(a), "No connection: showing saved content") != null));
        // Two answers split evenly: the earlier one on Blue, as in the observer test, and the
        // pending Red vote. This matches the "2 people" line checked below.
        String slices = "[{ name: 'Blue', y: 50.0, color: '#3a87ad' },{ name: 'Green', y: 0.0, color: '#468847' },"
                + "{ name: 'Red', y: 50.0, color: '#b94a48' }]";
        assertEquals(slices, chart(shown(a)));
        assertTrue(App.texts(shown(a)).contains("Which box colour do you prefer?\n2 people answered this poll"));

        // The process ends: what it held in memory goes, its files stay.
        CVSaveManager.getInstance().cancelScheduledSaving();
        CVSaveManager.getInstance().mutToSaveInfos = new ArrayList<>();
        CVSaveManager.INSTANCE = null;
        PollsManager.INSTANCE = null;
        ReflectionHelpers.setStaticField(MainUserInfo.class, "INSTANCE", null);
        Globals.login = false;
        StateVars.clear();
        // Counts the dialogs shown so far, so the relaunch can be shown to add none.
        int dialogsBefore = ShadowAlertDialog.getShownDialogs().size();

        StandIn.start();
        MainActivity b = App.launch().get();
        assertTrue(App.waitFor(10000, () -> b.findViewById(R.id.button_home) != null));
        // An empty queue after the relaunch is taken as the restored vote having gone out. The
        // last line confirms that it reached StandIn as option 3, Red being third after Blue (1)
        // and Green (2).
        assertTrue(App.waitFor(5000, () -> CVSaveManager.getInstance().mutToSaveInfos.isEmpty()));
        App.idle();
        assertEquals("no error shown", dialogsBefore, ShadowAlertDialog.getShownDialogs().size());
        assertTrue(call("polls/show/1.json", null).contains("\"poll_answer\":{\"poll_option_id\":3}"));
    }
}
