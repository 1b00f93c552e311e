/*
 * A single test signs in, then checks the Home welcome menu: the badge numbers, the Social row,
 * the welcome text and two images that load on their own. It then opens the Social page from its
 * row and shows its info overlay from that page's settings button. Closing the overlay must remove
 * its web view. badge reads a row's tasks_index view and returns "" when the number is hidden.
 */
package gr.dorrafen.home;

import static gr.dorrafen.home.HomeScreen.row;
import static gr.dorrafen.home.HomeScreen.screen;
import static gr.dorrafen.home.HomeScreen.tapRow;
import static gr.dorrafen.home.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Home welcome page, then the info overlay of the Social page it leads to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeWelcomeTest {

    @Test
    public void welcomeMenuCountsWhatIsOpenAndTheSocialPageExplainsItself() {
        StandIn.start();
        MainActivity activity = App.launch().get();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        assertTrue(waitFor(10000, () -> App.withText(activity.getWindow().getDecorView(), "Welcome Alice") != null));

        // alice has not done any of the 4 rooms/labs/diaries/polls pairs, has one unanswered diary
        // question and one text task: 10 open tasks; the project has 2 news items and a wall
        assertEquals("10", badge(activity, "Tasks"));
        assertEquals("2", badge(activity, "News"));
        // Profile shows no number, so its index view is not visible.
        assertEquals("", badge(activity, "Profile"));
        // row throws with the screen texts when Social is missing.
        assertNotNull(row(activity, "Social"));
        assertNotNull(App.withText(activity.getWindow().getDecorView(), "Welcome to the demo project"));
        ImageView logo = (ImageView) activity.findViewById(R.id.home_center_image);
        ImageView missionImage = (ImageView) activity.findViewById(R.id.home_welcome_mission_img);
        // The images arrive later than the texts; the wait advances the looper until both
        // drawables are set.
        assertTrue(waitFor(10000, () -> logo.getDrawable() != null && missionImage.getDrawable() != null));

        tapRow(activity, "Social");
        assertTrue(waitFor(10000, () -> App.withText(activity.getWindow().getDecorView(), "Has anyone tried the new cereal?") != null));
        // home_settings is looked up only on the pager page that holds the posts list.
        App.click(HomeScreen.onPageOf(activity.findViewById(R.id.posts_listview), R.id.home_settings));
        View overlay = activity.findViewById(R.id.information_webwiew);
        assertNotNull(screen(activity), overlay);
        String page = HomeScreen.web(overlay);
        // The overlay's page must carry the Social heading and its help line; the page is the
        // failure message.
        assertTrue(page, page.contains("<h1>Social</h1>") && page.contains("Share a thought with the other members"));

        App.click(activity.findViewById(R.id.info_container_ll));
        // Tapping the container removes the overlay, so its web view is gone from the hierarchy.
        assertNull(activity.findViewById(R.id.information_webwiew));
    }

    /** The number on a menu row, or "" when it shows none. */
    private static String badge(MainActivity activity, String rowText) {
        // The index view is searched only inside that row, so each menu row reads its own badge.
        TextView index = (TextView) row(activity, rowText).findViewById(R.id.tasks_index);
        // Visibility decides, not the text: a hidden index with leftover text still reads as "".
        return index.getVisibility() == View.VISIBLE ? index.getText().toString() : "";
    }
}
