/*
 * Checks the Blogs tab list in two tests, each of which restarts StandIn and signs in as alice.
 * The first taps a blog whose row leads to Accept and Reject instead of a posts page, accepts it,
 * and then expects the blog to open straight to its posts. The second sets alice's acceptance to
 * "0" for both labs so the check-later text shows, sets one back to "1" on the server, and reloads
 * the tab. The @After logout keeps one test's sign-in from carrying into the next.
 */
package gr.dorrafen.blogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Blogs tab lists the blogs; one that needs acceptance goes through its description page first; an empty list shows the check-later text until a blog comes. */
@RunWith(RobolectricTestRunner.class)
public class BlogListTest {

    /** Signs out, so the next test of this class finds the login form and no state of this one. */
    @After
    public void logOut() {
        // The Globals.login guard skips logout when no one is signed in, for example after a test
        // that never reached login.
        if (Globals.login) MainUserInfo.getInstance().logout();
        App.idle();
    }

    @Test
    public void listsBlogsAndGatesTheOneThatNeedsAcceptance() {
        StandIn.restart();
        MainActivity a = Blogs.openBlogs();
        assertTrue(Blogs.shows(a, "Morning routine lab"));
        assertTrue(Blogs.shows(a, "Needs your consent"));

        Blogs.tapRow(a, "Shopping lab");
        assertTrue(App.waitFor(3000, () -> Blogs.shows(a, "Accept") && Blogs.shows(a, "Reject")));
        // No posts page exists yet, so the blog has not opened before Accept is tapped.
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
        // After acceptance the description page is either never made or no longer among the
        // adapter's fragments.
        assertFalse(pages.descrFragment != null && pages.fragmentsList.contains(pages.descrFragment));
    }

    @Test
    public void aBlogThatComesAfterTheCheckLaterTextIsListed() throws Exception {
        StandIn.restart();
        MainActivity a = App.launch().get();
        assertTrue(App.login(a, "alice", "alice123", "demo"));
        Blogs.Member alice = new Blogs.Member("alice", "alice123");
        // Setting accepted to "0" for labs 1 and 2 leaves alice no blog, so the tab must show the
        // check-later text.
        for (int lab = 1; lab <= 2; lab++) permission(alice, lab, "0");
        App.click(a.findViewById(R.id.button_blogs));
        assertTrue(App.waitFor(10000, () -> Blogs.shows(a, "No tasks for now")));

        permission(alice, 1, "1");
        // Going to Home and tapping Blogs again makes the tab load its list anew, and only then
        // can the lab accepted on the server appear.
        App.click(a.findViewById(R.id.button_home));
        App.click(a.findViewById(R.id.button_blogs));
        assertTrue(App.waitFor(10000, () -> Blogs.shows(a, "Morning routine lab")));
    }

    private static void permission(Blogs.Member member, int lab, String accepted) throws Exception {
        Blogs.call("user_permissions/change.json", new org.json.JSONObject().put("api_key", member.key)
                .put("item_type", "Lab").put("item_id", lab).put("accepted", accepted));
    }
}
