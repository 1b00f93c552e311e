/*
 * Has bob post 21 answers and comment on the last one before alice opens the blog, then reads post
 * ids straight from the list adapter to check paging. The first load holds 20 posts, a pull-down
 * adds older ones at the top, and a post made afterwards arrives at the bottom within the
 * 40-second wait. Throughout, the comment counter of an earlier row must stay right.
 */
package gr.dorrafen.blogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A blog's posts load a page at first, older ones on pull-down, and newer ones at the next
 * refresh period, without the counters of the posts already shown going astray.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogPostsTest {

    /** The ids of the posts the list holds, top to bottom. */
    static List<Integer> ids(ListView list) {
        // Only PostEntryInfo items are collected, so adapter items of other types never change the
        // sizes asserted below.
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PostEntryInfo) ids.add(((PostEntryInfo) item).id);
        }
        return ids;
    }

    @Test
    public void firstPageThenOlderOnPullDownThenRecentOnRefresh() throws Exception {
        StandIn.restart();
        Blogs.Member bob = new Blogs.Member("bob", "bob123");
        int first = 0, last = 0;
        for (int i = 1; i <= 21; i++) {
            last = bob.post(1, "Bob's morning " + i).getJSONObject("lab_answer").getInt("id");
            if (i == 1) first = last;
        }
        bob.comment(last, "And a second coffee");
        MainActivity a = Blogs.openBlogs();

        Blogs.tapRow(a, "Morning routine lab");
        assertTrue(App.waitFor(5000, () -> Blogs.shows(a, "Bob's morning 21")));
        ListView list = a.blogsMainFragment.blogsPageAdapter.postsFragment.listViewRefreshable;
        List<Integer> page = ids(list);
        assertEquals(20, page.size());
        // With 21 new posts and a page of 20, the oldest new post, first, is left out. The list
        // runs oldest to newest, so index 0 is first + 1 and index 19 is last.
        assertEquals(first + 1, (int) page.get(0));
        assertEquals(last, (int) page.get(19));

        Blogs.pullDown(list);
        // The older page adds 2 items: first and one post already in the blog, which sorts above
        // it.
        assertTrue(App.waitFor(5000, () -> ids(list).size() == 22));
        assertEquals(4, (int) ids(list).get(0));
        assertEquals(first, (int) ids(list).get(1));

        int juice = bob.post(1, "Fresh juice today").getJSONObject("lab_answer").getInt("id");
        assertTrue(App.waitFor(40000, () -> ids(list).size() == 23));
        assertEquals(juice, (int) ids(list).get(22));
        list.setSelection(list.getAdapter().getCount() - 1);
        assertTrue(App.waitFor(2000, () -> Blogs.shows(a, "Fresh juice today")));
        List<String> row = Blogs.rowOf(list, "Bob's morning 21");
        // "1" is bob's single comment on his last post, read from the counter just before Reply.
        assertEquals("1", row.get(row.indexOf("Reply") - 1));
    }
}
