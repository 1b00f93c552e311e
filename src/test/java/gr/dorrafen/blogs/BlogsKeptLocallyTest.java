/*
 * Sends a post and leaves the blog at once, so the save ends while alice is back on the list. The
 * test then waits for saveManager's queue to empty and confirms the server has the post. After
 * StandIn stops, cleanManagers and a Home and Blogs round trip reload the tab from kept data
 * alone, and both blogs and the late post must show.
 */
package gr.dorrafen.blogs;

import static org.junit.Assert.assertTrue;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the blogs keep on the device: each blog its own details, and a post whose save ends after
 * its blog was left still reaches that blog. Both show when the app starts again without the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogsKeptLocallyTest {

    @Test
    public void eachBlogAndALateSavedPostAreKept() throws Exception {
        StandIn.restart();
        MainActivity a = Blogs.openBlogs();
        BlogsViewPagerAdapter pages = a.blogsMainFragment.blogsPageAdapter;
        Blogs.tapRow(a, "Morning routine lab");
        assertTrue(App.waitFor(5000, () -> Blogs.shows(a, "Coffee first, then everything else.")));

        Blogs.send(a, pages.postsFragment.getView(), "Leaving now");
        // performClick runs before any looper step, so the send is still in flight when the page
        // closes.
        pages.postsFragment.backbutton.performClick();
        // An empty mutToSaveInfos is taken to mean every pending save has ended.
        assertTrue(App.waitFor(5000, () -> Globals.saveManager.mutToSaveInfos.isEmpty()));
        assertTrue(new Blogs.Member("bob", "bob123").get("labs/1").toString().contains("Leaving now"));

        // The app starts again, without the server: its managers are new and read what was kept.
        StandIn.stop();
        a.cleanManagers();
        App.click(a.findViewById(R.id.button_home));
        App.click(a.findViewById(R.id.button_blogs));
        assertTrue(App.waitFor(5000, () -> Blogs.shows(a, "Morning routine lab") && Blogs.shows(a, "Shopping lab")));
        Blogs.tapRow(a, "Morning routine lab");
        assertTrue(App.waitFor(5000, () -> Blogs.shows(a, "Leaving now")));
    }
}
