/*
 * Drives the member's own profile in a Robolectric run of the app against StandIn, through the
 * static helpers of ProfileScreen. Each test signs in with start, opens Profile with tapRow, waits
 * for the header with waitForProfile and picks the badges tab (profile_tab2) or the photos tab
 * (profile_tab3). The badges tests read the category ListView and its rows. The photo tests post
 * pictures first, then follow the thumbnail grid as its pages of 20 load while it scrolls. The
 * fixed 400x1000 dp screen keeps the touch coordinates below landing on the same views in every
 * run.
 */
package gr.dorrafen.profile;

import static gr.dorrafen.profile.ProfileScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.FullScreenImageActivity;

import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The badges and photos tabs of one's own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ProfileTabsTest {

    /**
     * Only the Activity category is expected to hold a badge, so the adapter must count one row
     * and no "Events" text may appear anywhere on the profile.
     */
    @Test
    public void badgesTabShowsEachCategoryWithItsBadgesAndLeavesOutEmptyOnes() {
        MainActivity activity = start("alice", "alice123");
        tapRow(activity, "Profile");
        View profile = waitForProfile(activity, "Alice");
        App.click(view(profile, R.id.profile_tab2));
        App.waitFor(5000, () -> App.withText(profile, "First post") != null);

        // Climbs from the category title to the list's direct child, so that its parent is the
        // categories ListView.
        View category = App.withText(profile, "Activity");
        while (!(category.getParent() instanceof ListView)) category = (View) category.getParent();
        ListView categories = (ListView) category.getParent();
        assertEquals(1, categories.getAdapter().getCount());
        ProfileBadgesCategoryRowView row = (ProfileBadgesCategoryRowView) categories.getChildAt(0);
        List<String> texts = App.texts(row);
        assertEquals(List.of("Activity", "First post"), texts);
        // Climbs from the badge title toward a ProfileBadgeView and stops at the row, so the loop
        // ends even when there is none; in that case the assertion below fails.
        View badge = App.withText(row, "First post");
        while (badge != row && !(badge instanceof ProfileBadgeView)) badge = (View) badge.getParent();
        assertTrue(badge instanceof ProfileBadgeView);
        assertFalse(App.texts(profile).contains("Events"));
    }

    /**
     * 25 pictures span two pages of 20: the grid counts all of them at once, but only the first
     * page carries addresses until the second page is fetched by scrolling.
     */
    @Test
    public void photosTabLoadsPagesAsTheGridScrollsAndOpensAPhotoFullScreen() throws Exception {
        MainActivity activity = start("alice", "alice123");
        // The member has posted 25 pictures: more than the 20 of one page.
        for (int i = 0; i < 25; i++) {
            post("user_assets/save", new JSONObject().put("api_key", MainUserInfo.getInstance().api_key).put("controller", "user_assets")
                    .put("action", "create").put("user_asset", new JSONObject().put("photo_data", Base64.getEncoder().encodeToString(jpeg(0x203040 + i)))));
        }
        tapRow(activity, "Profile");
        View profile = waitForProfile(activity, "Alice");
        App.click(view(profile, R.id.profile_tab3));
        ProfilePhotosThumbGridView grid = (ProfilePhotosThumbGridView) view(profile, R.id.profile_photos_thumbgrid);
        App.waitFor(5000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 25);
        assertEquals(25, grid.getAdapter().getCount());
        // Entry 19 is the last of the first page and has a thumbnail address; entry 20 is listed
        // but keeps a null addressThumb until its page loads.
        assertTrue(((AssetInfo) grid.getAdapter().getItem(19)).addressThumb.endsWith("/thumb.jpg"));
        assertEquals(null, ((AssetInfo) grid.getAdapter().getItem(20)).addressThumb);

        // setSelection(24) brings the last entry into view. The drag from y 300 up to 150, in five
        // 30 px moves, then scrolls the grid, and that scroll is what asks for the second page.
        grid.setSelection(24);
        App.waitFor(1000, () -> grid.getLastVisiblePosition() == 24);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int y = 270; y >= 150; y -= 30) grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 150, 0));
        assertTrue(App.waitFor(5000, () -> ((AssetInfo) grid.getAdapter().getItem(24)).addressThumb != null));
        String original = ((AssetInfo) grid.getAdapter().getItem(24)).addressOriginal;

        // After the scroll the last child laid out is entry 24. Clicking its thumbnail must start
        // FullScreenImageActivity, with Globals pointing at that same picture's original address.
        App.click(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.asset_thumbnail));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(original, Globals.galleryItemsInfoShowing.get(Globals.imageIdxShowing).imageInfo.addressOriginal);
    }

    /** A quick upward swipe on the view: the finger moves 40 px every 16 ms. */
    private static void swipeUp(View view) {
        // Four moves of -40 px from (100, 300) end the finger at y 140.
        swipe(view, 100, 300, -40);
    }

    /** A quick swipe on the view from (x, y): the finger moves dy px every 16 ms. */
    private static void swipe(View view, float x, float y, float dy) {
        // Event times rise by 16 ms per move and the up comes at t+80, so the view sees 40 px per
        // 16 ms (2.5 px per ms), fast enough to fling. App.idle then runs the scroll and animation
        // steps that were posted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y + dy * 4, 0));
        App.idle();
    }

    /**
     * The header container slides away by taking a negative topMargin in its LinearLayout, so the
     * checks read that margin.
     */
    @Test
    public void swipingUpTheBadgesListSlidesTheHeaderAway() {
        MainActivity activity = start("alice", "alice123");
        tapRow(activity, "Profile");
        View profile = waitForProfile(activity, "Alice");
        App.click(view(profile, R.id.profile_tab2));
        App.waitFor(5000, () -> App.withText(profile, "First post") != null);
        View header = view(profile, R.id.profile_header_container);

        View category = App.withText(profile, "Activity");
        while (!(category.getParent() instanceof ListView)) category = (View) category.getParent();
        ListView categories = (ListView) category.getParent();
        swipeUp(categories);
        assertTrue(App.waitFor(2000, () -> ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin < 0));

        // swiping down brings the header back
        swipe(categories, 100, 300, 40);
        // The down swipe must bring the margin back to exactly 0, not just to somewhere above the
        // swiped value.
        assertEquals(0, ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin);
        // a swipe up that starts on a badge: the row's grid takes the down, and the list gets only the moves
        int[] list = new int[2], badges = new int[2];
        categories.getLocationOnScreen(list);
        view(category, R.id.category_badges_gridview).getLocationOnScreen(badges);
        swipe(categories, 20, badges[1] - list[1] + 20, -40);
        assertTrue(App.waitFor(2000, () -> ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin < 0));
    }

    /** Posts pictures of the member as the app's upload does. */
    private static void postPhotos(int count, int rgb) throws Exception {
        // Each picture is a JPEG of colour rgb+i, so calls with different rgb post different
        // pictures. The body matches the app's user_assets create request, signed with the
        // member's api_key.
        for (int i = 0; i < count; i++) {
            post("user_assets/save", new JSONObject().put("api_key", MainUserInfo.getInstance().api_key).put("controller", "user_assets")
                    .put("action", "create").put("user_asset", new JSONObject().put("photo_data", Base64.getEncoder().encodeToString(jpeg(rgb + i)))));
        }
    }

    @Test
    public void swipingUpThePhotosGridSlidesTheHeaderAway() throws Exception {
        // StandIn is restarted before and after the test, so the posted pictures stay out of the
        // other tests.
        StandIn.restart();
        MainActivity activity = start("alice", "alice123");
        try {
            postPhotos(2, 0x203040);
            tapRow(activity, "Profile");
            View profile = waitForProfile(activity, "Alice");
            App.click(view(profile, R.id.profile_tab3));
            ProfilePhotosThumbGridView grid = (ProfilePhotosThumbGridView) view(profile, R.id.profile_photos_thumbgrid);
            // Two children means both posted pictures are laid out.
            assertTrue(App.waitFor(5000, () -> grid.getChildCount() == 2));
            View header = view(profile, R.id.profile_header_container);

            swipeUp(grid);
            assertTrue(App.waitFor(2000, () -> ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin < 0));
        } finally {
            StandIn.restart();
        }
    }

    /**
     * The profile and its 25 photos are saved on the device on the first visit. After StandIn is
     * restarted with a new screen name and 45 other pictures, the grid must show the server's 45,
     * and its later pages must still load.
     */
    @Test
    public void photosSavedBeforeMakeRoomForTheOnesPostedSinceAndTheirPagesLoad() throws Exception {
        StandIn.restart();
        MainActivity activity = start("alice", "alice123");
        try {
            postPhotos(25, 0x203040);
            tapRow(activity, "Profile");
            View profile = waitForProfile(activity, "Alice");
            App.click(view(profile, R.id.profile_tab3));
            ProfilePhotosThumbGridView grid = (ProfilePhotosThumbGridView) view(profile, R.id.profile_photos_thumbgrid);
            assertTrue(App.waitFor(5000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 25));

            // Goes home before the restart, so the profile is opened afresh afterwards.
            App.click(view(activity.getWindow().getDecorView(), R.id.button_home));
            // a new screen name tells the server's profile from the one saved on the device
            restartWith("\"screen_name\": \"Alice\"", "\"screen_name\": \"Alice B\"");
            postPhotos(45, 0x405060);
            tapRow(activity, "Profile");
            View again = waitForProfile(activity, "Alice B");
            App.click(view(again, R.id.profile_tab3));
            ProfilePhotosThumbGridView more = (ProfilePhotosThumbGridView) view(again, R.id.profile_photos_thumbgrid);
            // A count of 45, not the 25 from the first visit, shows that the server's list
            // replaced the one saved on the device.
            assertTrue(App.waitFor(5000, () -> more.getAdapter() != null && more.getAdapter().getCount() == 45));

            // a fling: the grid goes on to its end after the finger has left it
            swipeUp(more);
            // Entry 39 is the last of the second page (entries 20 to 39), so a thumbnail address
            // there shows that page was fetched.
            more.setSelection(44);
            assertTrue(App.waitFor(5000, () -> ((AssetInfo) more.getAdapter().getItem(39)).addressThumb != null));
        } finally {
            StandIn.restart();
        }
    }
}
