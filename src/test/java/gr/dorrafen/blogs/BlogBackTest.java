/*
 * Checks both ways back from a blog's posts page, the page's backbutton and the activity's
 * onBackPressed, against the same end state: the adapter targets blogsFragment, the pager shows
 * item 0 and postsFragment is null. The null check matters because the second tapRow relies on
 * leaving having dropped the old posts page, so a new one is built.
 */
package gr.dorrafen.blogs;

import static org.junit.Assert.assertTrue;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back from a blog's posts returns to the blog list, by the page's button and by the device's key. */
@RunWith(RobolectricTestRunner.class)
public class BlogBackTest {

    @Test
    public void backFromPostsReturnsToTheList() {
        StandIn.start();
        MainActivity a = Blogs.openBlogs();
        BlogsViewPagerAdapter pages = a.blogsMainFragment.blogsPageAdapter;

        Blogs.tapRow(a, "Morning routine lab");
        assertTrue(App.waitFor(5000, () -> Blogs.shows(a, "Coffee first, then everything else.")));
        App.click(pages.postsFragment.backbutton);
        assertTrue(App.waitFor(2000, () -> pages.targetFragment == pages.blogsFragment
                && pages.pager.getCurrentItem() == 0 && pages.postsFragment == null));

        Blogs.tapRow(a, "Morning routine lab");
        // Only the adapter's target is awaited here, because the posts text was already checked on
        // the first visit.
        assertTrue(App.waitFor(5000, () -> pages.targetFragment == pages.postsFragment));
        a.onBackPressed();
        assertTrue(App.waitFor(2000, () -> pages.targetFragment == pages.blogsFragment
                && pages.pager.getCurrentItem() == 0 && pages.postsFragment == null));
        // The row showing proves the blog list is drawn again, not just that the adapter fields
        // changed.
        assertTrue(Blogs.shows(a, "Shopping lab"));
    }
}
