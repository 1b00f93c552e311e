/*
 * Sends a post on the posts page and a comment on a post's Comments page. Each is checked as
 * pending right after send, settled once saved, and stored on the server as bob reads it. StandIn
 * is then stopped and alice backs out to the list and reopens the blog, so both must come from
 * what the app kept, with the post no longer pending.
 */
package gr.dorrafen.blogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A post and a comment written in a blog are stored by the server, show at once as
 * pending, are settled on the blog page when their save ends, and show again after a reload,
 * even one without the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogPublishTest {

    @Test
    public void publishAPostAndCommentOnAPost() throws Exception {
        StandIn.restart();
        MainActivity a = Blogs.openBlogs();
        BlogsViewPagerAdapter pages = a.blogsMainFragment.blogsPageAdapter;
        Blogs.tapRow(a, "Morning routine lab");
        assertTrue(App.waitFor(5000, () -> Blogs.shows(a, "Coffee first, then everything else.")));

        View posts = pages.postsFragment.getView();
        Blogs.send(a, posts, "Toast and tea");
        // This can hold only because Blogs.send lays out the screen before the looper runs, so no
        // server reply has been handled yet.
        assertTrue(Blogs.pending(posts, "Toast and tea"));
        assertTrue(App.waitFor(5000, () -> !Blogs.pending(posts, "Toast and tea")));
        Blogs.Member bob = new Blogs.Member("bob", "bob123");
        assertTrue(bob.get("labs/1").toString().contains("Toast and tea"));

        Blogs.tapTagged(Blogs.row(posts, "Coffee first, then everything else."), "Reply");
        assertTrue(App.waitFor(5000, () -> pages.commentsFragment != null && Blogs.shows(a, "Same here!")));
        View comments = pages.commentsFragment.getView();
        Blogs.send(a, comments, "Tea for me");
        assertTrue(Blogs.pending(comments, "Tea for me"));
        // The counter check follows the settle wait, so it reads the row as drawn after the save
        // ended.
        assertTrue(App.waitFor(5000, () -> !Blogs.pending(comments, "Tea for me")));
        List<String> post = Blogs.rowOf(comments, "Coffee first, then everything else.");
        assertEquals("2", post.get(post.indexOf("Reply") - 1));
        assertTrue(bob.get("lab_answers/4.json").toString().contains("Tea for me"));

        // A reload without the server shows both from what the blog kept.
        StandIn.stop();
        // Backs out in order, comments page first, so the posts page's backbutton is reached and
        // the adapter returns to blogsFragment.
        App.click(pages.commentsFragment.backbutton);
        App.click(pages.postsFragment.backbutton);
        assertTrue(App.waitFor(2000, () -> pages.targetFragment == pages.blogsFragment && pages.postsFragment == null));
        Blogs.tapRow(a, "Morning routine lab");
        assertTrue(App.waitFor(5000, () -> pages.postsFragment != null && Blogs.shows(pages.postsFragment.getView(), "Toast and tea")));
        // A post settled before the reload must not come back as pending from the kept copy.
        assertFalse(Blogs.pending(pages.postsFragment.getView(), "Toast and tea"));
        Blogs.tapTagged(Blogs.row(pages.postsFragment.getView(), "Coffee first, then everything else."), "Reply");
        assertTrue(App.waitFor(5000, () -> pages.commentsFragment != null && Blogs.shows(pages.commentsFragment.getView(), "Tea for me")));
    }
}
