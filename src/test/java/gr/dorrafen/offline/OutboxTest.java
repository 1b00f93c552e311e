/*
 * Runs a full offline round trip. StandIn starts from data with an extra wall post, id 50. While
 * the server is up, the poll, the diary month and the wall are opened once. With StandIn down, a
 * post, a like on post 50, a comment on the cereal post, a vote for Red and a diary entry are
 * made. The process is then relaunched with no network, and the post still shows as pending while
 * the like count is kept. Once StandIn starts again from the same data and the network returns,
 * the server's JSON must hold each item exactly once, and the ids must show the order in which
 * they were made.
 */
package gr.dorrafen.offline;

import static gr.dorrafen.offline.Offline.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.Relaunch;
import gr.dorrafen.testsupport.StandIn;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A post, a like, a comment, a vote and a diary entry made while the stand-in is down wait
 * as pending, are still waiting after the app starts anew, and go out once, in the order made,
 * when the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class OutboxTest {

    private static final String CEREAL = "Has anyone tried the new cereal?";
    private static final String TEA = "Bob likes tea";

    @Test
    public void whatIsMadeOfflineSurvivesARestartAndGoesOutOnceInOrder() throws Exception {
        // Post 50 gives the wall a second post to like alongside the cereal post.
        String data = data(posts -> posts.put(new JSONObject(
                "{\"id\": 50, \"wall\": true, \"user\": 3, \"body\": \"" + TEA + "\", \"minutes_ago\": 30}")));
        // The server is stopped first so that the start below runs with this data file.
        StandIn.stop();
        StandIn.start(data);
        ActivityController<MainActivity> app = App.launch();
        MainActivity a = app.get();
        assertTrue(App.login(a, "alice", "alice123", "demo"));
        // The poll and the diary month are opened while the server is up, before the same pages
        // are used offline below.
        openPoll(a);
        openBreakfastDiary(a);
        tab(a, R.id.button_home);
        openWall(a, CEREAL, "Not yet.");
        App.click(a.homeMainFragment.pageAdapter.targetFragment.getView().findViewById(R.id.home_back_button));
        assertTrue(waitShows(a, TEA));

        StandIn.stop();
        write(a, "Sent later");
        assertTrue(App.waitFor(3000, () -> pending(a, "Sent later")));
        App.click(rowPart(a, TEA, R.id.like_img_rl));
        App.click(rowPart(a, CEREAL, R.id.reply_img_rl));
        assertTrue(waitShows(a, "Not yet."));
        write(a, "Later comment");
        assertTrue(App.waitFor(3000, () -> pending(a, "Later comment")));
        openPoll(a);
        tapRow(a, "Red");
        // A vote asks for confirmation, and its positive button confirms it.
        App.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        openBreakfastDiary(a);
        doubleTapDay(a, LocalDate.now().getDayOfMonth());
        assertTrue(waitShows(a, "New diary entry"));
        saveBreakfast(a, "Eggs while offline");
        // The entry page must close after Save even though the server is down.
        assertFalse(shows(a, "New diary entry"));

        // The network is reported gone before the relaunch, so the new process starts offline.
        network(a, false);
        app = Relaunch.newProcess(app);
        MainActivity b = app.get();
        openWall(b, "Sent later", null);
        assertTrue(offlineBar(b));
        assertTrue(pending(b, "Sent later"));
        // The like made offline still counts 1 after the relaunch.
        assertEquals("1", ((android.widget.TextView) rowPart(b, TEA, R.id.like_img_counter)).getText().toString());

        // Restarting from the same data file means the server holds none of the offline items
        // until the outbox sends them.
        StandIn.start(data);
        network(b, true);
        // The diary entry was made last, so it is waited for first; the post's pending mark must
        // then clear too.
        assertTrue(App.waitFor(10000, () -> server("calendars/1.json").contains("\"cdate\":\"" + LocalDate.now() + "\"")));
        assertTrue(App.waitFor(3000, () -> !pending(b, "Sent later")));
        // The offline bar text is searched for only within the Home page, which must no longer
        // show it.
        assertNull(App.withText(b.homeMainFragment.pageAdapter.targetFragment.getView(), "No connection: showing saved content"));

        JSONArray wall = new JSONObject(server("social_comments.json")).getJSONArray("social_comments");
        // The wall holds three posts, newest first: the post sent later, then post 50 with its one
        // like.
        assertEquals(3, wall.length());
        JSONObject post = wall.getJSONObject(0).getJSONObject("social_comment");
        assertEquals("Sent later", post.getString("body"));
        assertEquals(1, wall.getJSONObject(1).getJSONObject("social_comment").getInt("likes_counter"));
        JSONArray comments = new JSONObject(server("social_comments/6.json")).getJSONObject("social_comment").getJSONArray("comments");
        assertEquals(2, comments.length());
        JSONObject comment = comments.getJSONObject(1).getJSONObject("comment");
        assertEquals("Later comment", comment.getString("body"));
        // The comment's id is one more than the post's, so the post was created just before the
        // comment, in the order made, with nothing created in between.
        assertEquals(post.getInt("id") + 1, comment.getInt("id"));
        // The tapped Red option is expected to be stored as poll option 3.
        assertTrue(server("polls/show/1.json").contains("\"poll_answer\":{\"poll_option_id\":3}"));
        Matcher entry = Pattern.compile("\"id\":(\\d+),\"cdate\":\"" + LocalDate.now() + "\"").matcher(server("calendars/1.json"));
        assertTrue(entry.find());
        // A second match for today's date would mean the entry was sent twice; reset then brings
        // back the first match for its id.
        assertFalse(entry.find());
        entry.reset().find();
        // The entry's title holds the text typed as the answer to the first question.
        assertTrue(server("calendar_entries/" + entry.group(1) + ".json").contains("\"title\":\"Eggs while offline\""));
    }

    private static void openPoll(MainActivity a) {
        tab(a, R.id.button_polls);
        assertTrue(waitShows(a, "Which box colour do you prefer?"));
        tapRow(a, "Which box colour do you prefer?");
        assertTrue(waitShows(a, "Red"));
    }

    private static void openBreakfastDiary(MainActivity a) {
        tab(a, R.id.button_diaries);
        assertTrue(waitShows(a, "Breakfast diary"));
        tapRow(a, "Breakfast diary");
        // Day 1's cell existing means the month grid is on screen.
        assertTrue(App.waitFor(10000, () -> cell(a, 1) != null));
    }
}
