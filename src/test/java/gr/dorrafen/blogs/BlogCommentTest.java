/*
 * Opens the first post's Comments page through its Reply area and sends a comment. It then follows
 * the comment from pending, to stored on the server where bob can read it, to settled, while the
 * same page stays open. The last check reads the counter shown just before the post row's Reply
 * label.
 */
package gr.dorrafen.blogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A comment on a post that was already in the blog stays on the open Comments page once the server has stored it. */
@RunWith(RobolectricTestRunner.class)
public class BlogCommentTest {

    @Test
    public void aCommentOnAnEarlierPostStaysShownWhenSaved() throws Exception {
        // restart gives every run the same seeded data, so the counter check at the end starts
        // from known values.
        StandIn.restart();
        MainActivity a = Blogs.openBlogs();
        BlogsViewPagerAdapter pages = a.blogsMainFragment.blogsPageAdapter;
        Blogs.tapRow(a, "Morning routine lab");
        assertTrue(App.waitFor(5000, () -> Blogs.shows(a, "Coffee first, then everything else.")));

        Blogs.tapTagged(Blogs.row(pages.postsFragment.getView(), "Coffee first, then everything else."), "Reply");
        assertTrue(App.waitFor(5000, () -> pages.commentsFragment != null && Blogs.shows(a, "Same here!")));
        View comments = pages.commentsFragment.getView();
        Blogs.send(a, comments, "Tea for me");
        assertTrue(Blogs.pending(comments, "Tea for me"));
        assertTrue(App.waitFor(5000, () -> new Blogs.Member("bob", "bob123").get("lab_answers/4.json").toString().contains("Tea for me")));
        // Both must hold at once: the text is still on the page and its row has lost the progress
        // indicator, so a list rebuilt without the comment fails here.
        assertTrue(App.waitFor(5000, () -> Blogs.shows(comments, "Tea for me") && !Blogs.pending(comments, "Tea for me")));
        List<String> post = Blogs.rowOf(comments, "Coffee first, then everything else.");
        // Row texts run in screen order, so the item before "Reply" is the counter; "2" counts the
        // earlier comment and this one.
        assertEquals("2", post.get(post.indexOf("Reply") - 1));
    }
}
