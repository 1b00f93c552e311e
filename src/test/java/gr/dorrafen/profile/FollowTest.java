/*
 * Checks another member's profile as opened from a post author's picture, the pressed tint on
 * touchable views, and following and unfollowing Bob (member 3). The result is confirmed through
 * the total_size of users/following_users/1.json. It also checks how the following tab on Alice's
 * own profile reflects these changes. The second test changes server data behind the app's back,
 * with post and restartWith, then reopens the profile. All lookups go through ProfileScreen.shown,
 * which skips hidden views.
 */
package gr.dorrafen.profile;

import static gr.dorrafen.profile.ProfileScreen.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Another member's profile, following and unfollowing, and the following tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class FollowTest {

    /** The shown picture of a post's author with the given member id. */
    private static View authorPicture(MainActivity activity, int memberId) {
        // Matches on the UserInfo tagged under Globals.userId, because a picture has no text to
        // find it by; the error lists the shown texts to help diagnose a miss.
        for (View view : shown(activity.getWindow().getDecorView(), R.id.info_img)) {
            Object user = view.getTag(Globals.userId);
            if (user instanceof UserInfo && ((UserInfo) user).id == memberId) return view;
        }
        throw new AssertionError("no picture of member " + memberId + ": " + App.texts(activity.getWindow().getDecorView()));
    }

    private static boolean followingBob() throws Exception {
        // Compares only the count, not ids, so any single followed member makes this true.
        return get("users/following_users/1.json").getInt("total_size") == 1;
    }

    @Test
    public void followFromAnAuthorsPictureShowsInTheFollowingTabAndUnfollowTakesItOut() throws Exception {
        MainActivity activity = start("alice", "alice123");
        tapRow(activity, "Social");
        App.waitFor(5000, () -> App.withText(activity.getWindow().getDecorView(), "Has anyone tried the new cereal?") != null);
        // a press on the photo button that a scroll takes over leaves it unpressed
        ImageView photo = (ImageView) view(activity.getWindow().getDecorView(), R.id.post_photobutton);
        // A down on the photo button puts a colour filter on its drawable as the pressed look, and
        // the cancel has to clear it again.
        touch(photo, MotionEvent.ACTION_DOWN);
        assertNotNull(photo.getDrawable().getColorFilter());
        touch(photo, MotionEvent.ACTION_CANCEL);
        assertNull(photo.getDrawable().getColorFilter());
        App.click(authorPicture(activity, 3));
        View bob = waitForProfile(activity, "Bob");
        App.waitFor(3000, () -> App.withText(bob, "Swimming, Running") != null);
        List<String> texts = App.texts(bob);
        // These texts appear only on another member's profile: the Follow label and read-only
        // answers, with no Save.
        assertTrue(texts.toString(), texts.containsAll(List.of("Member since March 2014", "Follow Bob", "Age", "41", "Sports you play", "Swimming, Running")));
        assertFalse(texts.contains("Save"));
        // The answer's grandparent is a QuestionNonEditableView, which confirms the answer is
        // shown read-only.
        assertTrue(App.withText(bob, "41").getParent().getParent() instanceof QuestionNonEditableView);

        // and so does one on Follow
        View follow = view(bob, R.id.follow_button);
        touch(follow, MotionEvent.ACTION_DOWN);
        assertNotNull(follow.getBackground().getColorFilter());
        touch(follow, MotionEvent.ACTION_CANCEL);
        assertNull(follow.getBackground().getColorFilter());
        App.click(follow);
        // The label flips to Unfollow once the follow goes through, and followingBob then checks
        // that StandIn agrees.
        assertTrue(App.waitFor(5000, () -> App.withText(bob, "Unfollow Bob") != null));
        assertTrue(followingBob());

        // Going home and back into Profile opens Alice's own page, whose fourth tab should now
        // list Bob.
        App.click(view(activity.getWindow().getDecorView(), R.id.button_home));
        tapRow(activity, "Profile");
        View alice = waitForProfile(activity, "Alice");
        App.click(view(alice, R.id.profile_tab4));
        GridView following = (GridView) view(alice, R.id.profile_follow_thumbgrid);
        assertTrue(App.waitFor(5000, () -> App.withText(following, "Bob") != null));
        App.click(following.getChildAt(0));
        View bobAgain = waitForProfile(activity, "Bob");
        // The Bob page opened from the grid must show Unfollow, the state set a moment ago.
        assertTrue(App.waitFor(5000, () -> App.withText(bobAgain, "Unfollow Bob") != null));
        App.click(view(bobAgain, R.id.unfollow_button));
        assertTrue(App.waitFor(5000, () -> App.withText(bobAgain, "Follow Bob") != null));
        assertFalse(followingBob());

        App.click(view(bobAgain, R.id.home_back_button));
        // Back on Alice's page, her following grid's adapter has to drop to zero, so the tab
        // reflects the unfollow on return.
        assertTrue(App.waitFor(5000, () -> following.getAdapter().getCount() == 0));
    }

    @Test
    public void theFollowingTabSavedBeforeTakesInMembersFollowedSince() throws Exception {
        // Restarts StandIn first so changes from earlier tests are gone, and restarts it again in
        // finally so this test's follow and edited data do not leak into later tests.
        StandIn.restart();
        MainActivity activity = start("alice", "alice123");
        try {
            // followed from another device of hers
            post("friendships/new?api_key=" + MainUserInfo.getInstance().api_key, new JSONObject().put("user_id", "3"));
            tapRow(activity, "Profile");
            View alice = waitForProfile(activity, "Alice");
            App.click(view(alice, R.id.profile_tab4));
            GridView following = (GridView) view(alice, R.id.profile_follow_thumbgrid);
            assertTrue(App.waitFor(5000, () -> App.withText(following, "Bob") != null));

            App.click(view(activity.getWindow().getDecorView(), R.id.button_home));
            // she has followed Olga too since; a new screen name tells the server's profile from
            // the one saved on the device
            restartWith("\"follows\": [[3, 1]]", "\"follows\": [[3, 1], [1, 3], [1, 2]]", "\"screen_name\": \"Alice\"", "\"screen_name\": \"Alice B\"");
            tapRow(activity, "Profile");
            View again = waitForProfile(activity, "Alice B");
            App.click(view(again, R.id.profile_tab4));
            GridView grid = (GridView) view(again, R.id.profile_follow_thumbgrid);
            // Both Olga and Bob must be in the grid, which shows the saved list was extended with
            // the server's list rather than left as it was.
            assertTrue(App.waitFor(5000, () -> App.withText(grid, "Olga (observer)") != null && App.withText(grid, "Bob") != null));
        } finally {
            StandIn.restart();
        }
    }

    /** A finger's down, or the cancel a scroll that takes the gesture over sends, on the view. */
    private static void touch(View view, int action) {
        // The down time and the event time are the same instant; the point (2, 2) lies inside the
        // view, and the meta state is 0.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, 2, 0));
        App.idle();
    }
}
