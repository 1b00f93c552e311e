/*
 * Signs in as alice, opens the Blogs tab and a blog, then taps the picture of the author with
 * member id 3 to open Bob's profile. From Bob's following tab it opens Alice's profile. The
 * qualifier fixes a 400 by 1000 dp screen for layout.
 */
package gr.dorrafen.profile;

import static gr.dorrafen.profile.ProfileScreen.*;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** In the Blogs tab: a blog author's following tab opens the profile of a member it lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class BlogsFollowingTest {

    @Test
    public void aMemberInABlogAuthorsFollowingTabOpensTheirProfile() {
        MainActivity activity = start("alice", "alice123");
        App.click(activity.findViewById(R.id.button_blogs));
        // The waitFor results are ignored here; a missing row fails inside ProfileScreen.tapRow
        // with an AssertionError instead.
        App.waitFor(5000, () -> App.withText(activity.getWindow().getDecorView(), "Morning routine lab") != null);
        tapRow(activity, "Morning routine lab");
        App.waitFor(5000, () -> App.withText(activity.getWindow().getDecorView(), "Coffee first, then everything else.") != null);
        // Author pictures carry their UserInfo as a tag under Globals.userId, and the loop taps
        // the first shown one with id 3. If none matches, nothing is tapped and waitForProfile
        // fails with the on-screen texts.
        for (View picture : shown(activity.getWindow().getDecorView(), R.id.info_img)) {
            Object user = picture.getTag(Globals.userId);
            if (user instanceof UserInfo && ((UserInfo) user).id == 3) {
                App.click(picture);
                break;
            }
        }
        View bob = waitForProfile(activity, "Bob");
        App.click(view(bob, R.id.profile_tab4));
        GridView following = (GridView) view(bob, R.id.profile_follow_thumbgrid);
        assertTrue(App.waitFor(5000, () -> App.withText(following, "Alice") != null));
        // Taps the grid's first cell, which is expected to be Alice; waitForProfile fails if some
        // other profile opens.
        App.click(following.getChildAt(0));
        waitForProfile(activity, "Alice");
    }
}
