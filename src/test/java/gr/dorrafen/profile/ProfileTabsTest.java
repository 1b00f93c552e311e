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
import android.widget.ListView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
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

/** Jobs 29 and 30: the badges and photos tabs of one's own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ProfileTabsTest {

    @Test
    public void badgesTabShowsEachCategoryWithItsBadgesAndLeavesOutEmptyOnes() {
        MainActivity activity = start("alice", "alice123");
        tapRow(activity, "Profile");
        View profile = waitForProfile(activity, "Alice");
        App.click(view(profile, R.id.profile_tab2));
        App.waitFor(5000, () -> App.withText(profile, "First post") != null);

        View category = App.withText(profile, "Activity");
        while (!(category.getParent() instanceof ListView)) category = (View) category.getParent();
        ListView categories = (ListView) category.getParent();
        assertEquals(1, categories.getAdapter().getCount());
        ProfileBadgesCategoryRowView row = (ProfileBadgesCategoryRowView) categories.getChildAt(0);
        List<String> texts = App.texts(row);
        assertEquals(List.of("Activity", "First post"), texts);
        View badge = App.withText(row, "First post");
        while (badge != row && !(badge instanceof ProfileBadgeView)) badge = (View) badge.getParent();
        assertTrue(badge instanceof ProfileBadgeView);
        assertFalse(App.texts(profile).contains("Events"));
    }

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
        assertTrue(((AssetInfo) grid.getAdapter().getItem(19)).addressThumb.endsWith("/thumb.jpg"));
        assertEquals(null, ((AssetInfo) grid.getAdapter().getItem(20)).addressThumb);

        grid.setSelection(24);
        App.waitFor(1000, () -> grid.getLastVisiblePosition() == 24);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int y = 270; y >= 150; y -= 30) grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 150, 0));
        assertTrue(App.waitFor(5000, () -> ((AssetInfo) grid.getAdapter().getItem(24)).addressThumb != null));
        String original = ((AssetInfo) grid.getAdapter().getItem(24)).addressOriginal;

        App.click(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.asset_thumbnail));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(original, Globals.galleryItemsInfoShowing.get(Globals.imageIdxShowing).imageInfo.addressOriginal);
    }
}
