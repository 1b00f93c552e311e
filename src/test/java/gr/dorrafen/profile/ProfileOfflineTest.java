/*
 * Signs in while StandIn runs, then stops it and reports the network as gone before opening
 * Profile, so the profile never loads. It checks that the tab buttons still move the pager and
 * that Save is dimmed to half alpha with no click listener. It also checks that tapping the
 * picture offers no photo choice, and that Save returns to full alpha once the network comes back.
 */
package gr.dorrafen.profile;

import static gr.dorrafen.profile.ProfileScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One's own profile opened while the server can't be reached and nothing is saved from before. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ProfileOfflineTest {

    @Test
    public void withNoProfileLoadedTheTabsStillOpenWhileSaveAndThePictureChangeAreHeld() {
        MainActivity activity = start("alice", "alice123");
        StandIn.stop();
        network(activity, false);
        tapRow(activity, "Profile");
        // Waits only for the profile page to appear, not for any of its content.
        App.waitFor(3000, () -> !shown(activity.getWindow().getDecorView(), R.id.profile).isEmpty());
        View profile = view(activity.getWindow().getDecorView(), R.id.profile);

        // The profile never arrives, so tab 1 has not built the pages when the other tabs are tapped.
        ViewPager pages = (ViewPager) view(profile, R.id.profile_viewpager);
        App.click(view(profile, R.id.profile_tab2));
        // Tab numbers run one ahead of pager indexes: tab2 gives 1 and tab4 gives 3.
        assertEquals(1, pages.getCurrentItem());
        App.click(view(profile, R.id.profile_tab4));
        assertEquals(3, pages.getCurrentItem());

        View save = view(profile, R.id.home_settings);
        assertEquals(0.5f, save.getAlpha(), 0.01f);
        // With no click listener at all, a tap on Save does nothing.
        assertFalse(save.hasOnClickListeners());
        App.click(view(profile, R.id.profile_img));
        assertNull(App.withText(activity.getWindow().getDecorView(), "Choose a photo"));

        network(activity, true);
        // Coming back online restores full alpha even though the profile was never loaded.
        assertEquals(1f, save.getAlpha(), 0.01f);
    }
}
