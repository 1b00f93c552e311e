package gr.dorrafen.blogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the Blogs tab lists the blogs; one that needs acceptance goes through its description page first. */
@RunWith(RobolectricTestRunner.class)
public class BlogListTest {

    @Test
    public void listsBlogsAndGatesTheOneThatNeedsAcceptance() {
        StandIn.restart();
        MainActivity a = Blogs.openBlogs();
        assertTrue(Blogs.shows(a, "Morning routine lab"));
        assertTrue(Blogs.shows(a, "Needs your consent"));

        Blogs.tapRow(a, "Shopping lab");
        assertTrue(App.waitFor(3000, () -> Blogs.shows(a, "Accept") && Blogs.shows(a, "Reject")));
        assertTrue(a.blogsMainFragment.blogsPageAdapter.postsFragment == null);

        App.click(App.withText(Blogs.root(a), "Accept"));
        BlogsViewPagerAdapter pages = a.blogsMainFragment.blogsPageAdapter;
        assertTrue(App.waitFor(5000, () -> pages.postsFragment != null && pages.targetFragment == pages.postsFragment
                && pages.postsFragment.blogInfo.hasRetrievedInfo));
        assertTrue(pages.postsFragment.blogInfo.title.equals("Shopping lab"));

        // Accepted once, it opens straight away.
        App.click(pages.postsFragment.backbutton);
        assertTrue(App.waitFor(2000, () -> pages.targetFragment == pages.blogsFragment));
        Blogs.tapRow(a, "Shopping lab");
        assertTrue(App.waitFor(3000, () -> pages.targetFragment == pages.postsFragment));
        assertFalse(pages.descrFragment != null && pages.fragmentsList.contains(pages.descrFragment));
    }
}
