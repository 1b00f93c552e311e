package gr.dorrafen.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: a topic's posts, first the latest page, then recent ones, then older ones on pull-down, then new ones by themselves. */
@RunWith(RobolectricTestRunner.class)
public class TopicPostsTest {

    @Test
    public void firstLoadThenRecentThenOlderOnPullDownThenNewOnesByThemselves() throws Exception {
        StandIn.restart();
        String bob = RoomsScreen.signInElsewhere("bob", "bob123");
        for (int i = 1; i <= 21; i++) RoomsScreen.postAs(bob, 3, "Size note " + i);
        RoomsScreen s = new RoomsScreen();
        s.openTopic("Sizes");
        assertTrue(App.waitFor(5000, () -> s.bodies().contains("Size note 21")));
        assertEquals(20, s.bodies().size());
        assertFalse(s.bodies().contains("Size note 1"));

        s.back();
        RoomsScreen.postAs(bob, 3, "Size note 22");
        s.tap("Sizes");
        assertTrue(App.waitFor(5000, () -> s.bodies().contains("Size note 22")));

        s.pullDownPosts();
        assertTrue(App.waitFor(5000, () -> s.bodies().contains("Size note 1")));
        assertEquals(22, s.bodies().size());

        // with the topic open, another member's new post shows by itself within the refresh period
        RoomsScreen.postAs(bob, 3, "Size note 23");
        assertTrue(App.waitFor(40000, () -> s.bodies().contains("Size note 23")));
    }
}
