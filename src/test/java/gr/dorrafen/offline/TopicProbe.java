package gr.dorrafen.offline;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.Relaunch;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.WhiteboardView;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class TopicProbe {
    @Test
    public void probe() throws Exception {
        StandIn.restart();
        ActivityController<MainActivity> c = App.launch();
        MainActivity a = c.get();
        App.login(a, "alice", "alice123", "demo");
        Offline.tab(a, R.id.button_rooms);
        Offline.waitShows(a, "Packaging ideas");
        Offline.tapRow(a, "Packaging ideas");
        Offline.waitShows(a, "Colours");
        Offline.tapRow(a, "Colours");
        Offline.waitShows(a, "The blue one stands out.");
        App.waitFor(5000, () -> WhiteboardView.INSTANCE != null && WhiteboardView.INSTANCE.getParent() != null);
        App.click(WhiteboardView.INSTANCE.findViewById(R.id.posts_slider_hide));
        android.view.View page = a.roomsMainFragment.roomsPageAdapter.targetFragment.getView();
        ((EditText) page.findViewById(R.id.edittextfield)).setText("Kept topic post");
        App.click(page.findViewById(R.id.post_sendbutton));
        App.waitFor(5000, () -> Offline.server("groups/3.json").contains("Kept topic post") || Offline.server("groups/2.json").contains("Kept topic post"));
        App.waitFor(3000, () -> false);
        System.out.println("FILES " + java.util.Arrays.toString(new java.io.File(gr.dorrafen.ui.generic.Globals.appSaveRoot).list()));
        System.out.println("ONLINE " + App.texts(a.getWindow().getDecorView()));
        StandIn.stop();
        Offline.network(a, false);
        c = Relaunch.newProcess(c);
        MainActivity b = c.get();
        Offline.waitShows(b, "Welcome Alice");
        Offline.tab(b, R.id.button_rooms);
        Offline.waitShows(b, "Packaging ideas");
        Offline.tapRow(b, "Packaging ideas");
        Offline.waitShows(b, "Colours");
        Offline.tapRow(b, "Colours");
        Offline.waitShows(b, "The blue one stands out.");
        App.waitFor(3000, () -> false);
        System.out.println("OFFLINE " + App.texts(b.getWindow().getDecorView()));
    }
}
