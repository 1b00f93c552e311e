/*
 * Checks how the outbox handles a refused item. With StandIn stopped, a comment on the cereal post
 * and then a wall post are written, and both wait. StandIn then starts from data in which that
 * post, id 6, and its replies are removed. When the network comes back, the comment is refused
 * with "Not found: 6", which is shown in a dialog, and the comment is dropped. The wall post still
 * goes out, and the queue ends empty.
 */
package gr.dorrafen.offline;

import static gr.dorrafen.offline.Offline.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.Globals;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The server's refusal: a waiting comment whose post was removed meanwhile is refused with
 * a message; the app shows it, drops the comment and sends the next waiting item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class OutboxRefusedTest {

    private static final String CEREAL = "Has anyone tried the new cereal?";

    @Test
    public void aRefusedItemIsDroppedWithItsMessageAndTheNextGoesOut() throws Exception {
        StandIn.restart();
        MainActivity a = App.launch().get();
        assertTrue(App.login(a, "alice", "alice123", "demo"));
        openWall(a, CEREAL, "Not yet.");

        // The server is down before either item is written, so both stay queued in the order made:
        // the comment first, then the wall post.
        StandIn.stop();
        write(a, "On a removed post");
        App.click(a.homeMainFragment.pageAdapter.targetFragment.getView().findViewById(R.id.home_back_button));
        assertTrue(waitShows(a, CEREAL));
        write(a, "After the refusal");
        assertTrue(App.waitFor(3000, () -> pending(a, "After the refusal")));

        // the post is removed on the server while the member is away
        StandIn.start(data(posts -> {
            // Walking backwards keeps the indexes still to visit valid after a removal, and optInt
            // gives 0 for posts with no parent.
            for (int i = posts.length() - 1; i >= 0; i--) {
                JSONObject post = posts.getJSONObject(i);
                if (post.getInt("id") == 6 || post.optInt("parent") == 6) posts.remove(i);
            }
        }));
        network(a, true);

        // The wall post waits behind the refused comment, so its pending mark clearing means the
        // refusal has been handled.
        assertTrue(App.waitFor(10000, () -> !pending(a, "After the refusal")));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> message = App.texts(dialog.getWindow().getDecorView());
        assertEquals("Not found: 6", message.get(0).trim());
        JSONArray wall = new JSONObject(server("social_comments.json")).getJSONArray("social_comments");
        // Exactly one post is on the wall, the one sent after the refusal, so the refused comment
        // was not posted anywhere.
        assertEquals(1, wall.length());
        assertEquals("After the refusal", wall.getJSONObject(0).getJSONObject("social_comment").getString("body"));
        // The refused comment left nothing behind in the save queue.
        assertTrue(Globals.saveManager.mutToSaveInfos.isEmpty());
    }
}
