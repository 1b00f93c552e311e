/*
 * Checks how a topic's posts arrive in pages of 20. Bob posts through StandIn from a second
 * session, alice opens the topic in the app, and bodies() reads every row of the posts list.
 * Reopening a topic fetches the posts newer than those shown, pulling down past the list's head
 * fetches older ones, and an open topic refreshes by itself. @After signs out, so each test starts
 * again at the login form.
 */
package gr.dorrafen.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A topic's posts, first the latest page, then recent ones, then older ones on pull-down, then new ones by themselves; in a one-topic room too. */
@RunWith(RobolectricTestRunner.class)
public class TopicPostsTest {

    /** Signs out, so the next test of this class finds the login form and no state of this one. */
    @After
    public void logOut() {
        // Only logs out when a member is signed in.
        if (Globals.login) MainUserInfo.getInstance().logout();
        App.idle();
    }

    @Test
    public void firstLoadThenRecentThenOlderOnPullDownThenNewOnesByThemselves() throws Exception {
        StandIn.restart();
        String bob = RoomsScreen.signInElsewhere("bob", "bob123");
        // Topic 3 is Sizes. 21 posts is one more than a page, so the first load holds notes 2 to
        // 21, and note 1 waits for the pull-down.
        for (int i = 1; i <= 21; i++) RoomsScreen.postAs(bob, 3, "Size note " + i);
        RoomsScreen s = new RoomsScreen();
        s.openTopic("Sizes");
        assertTrue(App.waitFor(5000, () -> s.bodies().contains("Size note 21")));
        assertEquals(20, s.bodies().size());
        assertFalse(s.bodies().contains("Size note 1"));

        s.back();
        RoomsScreen.postAs(bob, 3, "Size note 22");
        s.tap("Sizes");
        // Reopening the topic must bring the post made while it was closed.
        assertTrue(App.waitFor(5000, () -> s.bodies().contains("Size note 22")));

        s.pullDownPosts();
        assertTrue(App.waitFor(5000, () -> s.bodies().contains("Size note 1")));
        // All 22 notes must be present, each once.
        assertEquals(22, s.bodies().size());

        // with the topic open, another member's new post shows by itself within the refresh period
        RoomsScreen.postAs(bob, 3, "Size note 23");
        // The 40 s wait leaves room for a full refresh period.
        assertTrue(App.waitFor(40000, () -> s.bodies().contains("Size note 23")));
    }

    /**
     * Both topics hold 21 posts, and Sizes is opened before the Welcome room (topic 1). The
     * pull-down there must bring Hello note 1 and no Size note, showing that the older page is
     * asked for the topic now open.
     */
    @Test
    public void pullDownInAOneTopicRoomAfterATopicOfAnotherRoomLoadsItsOwnOlderPosts() throws Exception {
        StandIn.restart();
        String bob = RoomsScreen.signInElsewhere("bob", "bob123");
        for (int i = 1; i <= 21; i++) {
            RoomsScreen.postAs(bob, 3, "Size note " + i);
            RoomsScreen.postAs(bob, 1, "Hello note " + i);
        }
        RoomsScreen s = new RoomsScreen();
        s.openTopic("Sizes");
        assertTrue(App.waitFor(5000, () -> s.bodies().contains("Size note 21")));
        s.back();
        assertTrue(App.waitFor(3000, () -> "Choose a topic".equals(s.title())));
        s.back();
        assertTrue(App.waitFor(3000, () -> App.withText(s.page(), "Welcome room") != null));

        s.tap("Welcome room");
        assertTrue(App.waitFor(5000, () -> s.bodies().contains("Hello note 21")));
        assertFalse(s.bodies().contains("Hello note 1"));
        s.pullDownPosts();
        assertTrue(App.waitFor(5000, () -> s.bodies().contains("Hello note 1")));
        assertFalse(s.bodies().contains("Size note 1"));
    }
}
