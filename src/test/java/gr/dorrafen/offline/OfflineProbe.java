package gr.dorrafen.offline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;

import gr.dorrafen.blogs.BlogsManager;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiariesManager;
import gr.dorrafen.generic.ClearViewScheduledService;
import gr.dorrafen.home.HomeManager;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.polls.PollsManager;
import gr.dorrafen.rooms.RoomsManager;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.StateVars;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class OfflineProbe {

    static void print(String label, MainActivity a) {
        System.out.println("---- " + label + " ---- sched=" + Globals.schedulersSet);
        System.out.println(App.texts(a.getWindow().getDecorView()));
    }

    static void tapRow(MainActivity a, String text) {
        View row = App.withText(a.getWindow().getDecorView(), text);
        if (row == null) { System.out.println("NO ROW " + text); return; }
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }

    static boolean shows(MainActivity a, String t) { return App.withText(a.getWindow().getDecorView(), t) != null; }

    void visit(MainActivity a) {
        App.waitFor(8000, () -> shows(a, "Social"));
        print("home", a);
        tapRow(a, "Social");
        App.waitFor(5000, () -> shows(a, "Has anyone tried the new cereal?"));
        print("wall", a);
        View reply = App.withText(a.getWindow().getDecorView(), "Has anyone tried the new cereal?");
        while (reply.findViewById(R.id.reply_img_rl) == null) reply = (View) reply.getParent();
        App.click(reply.findViewById(R.id.reply_img_rl));
        App.waitFor(5000, () -> shows(a, "Not yet."));
        print("comments", a);
        App.click(a.findViewById(R.id.button_rooms));
        App.waitFor(5000, () -> shows(a, "Packaging ideas"));
        print("rooms", a);
        tapRow(a, "Packaging ideas");
        App.waitFor(5000, () -> shows(a, "Colours"));
        print("topics", a);
        tapRow(a, "Colours");
        App.waitFor(5000, () -> shows(a, "The blue one stands out."));
        print("topic posts", a);
        App.click(a.findViewById(R.id.button_diaries));
        App.waitFor(5000, () -> shows(a, "Breakfast diary"));
        print("diaries", a);
        tapRow(a, "Breakfast diary");
        App.waitFor(5000, () -> a.findViewById(R.id.gridview) != null);
        App.waitFor(2000, () -> false);
        print("calendar", a);
        {
            android.widget.GridView g = a.findViewById(R.id.gridview);
            for (int i = 0; i < g.getChildCount(); i++) {
                gr.dorrafen.calendar.CellView cv = (gr.dorrafen.calendar.CellView) g.getChildAt(i);
                if (cv.findViewById(30000) != null) System.out.println("DOT at " + App.texts(cv) + " prev=" + cv.isFromPreviousMonth);
            }
        }
        App.click(a.findViewById(R.id.button_polls));
        App.waitFor(5000, () -> shows(a, "Which box colour do you prefer?"));
        print("polls", a);
        tapRow(a, "Which box colour do you prefer?");
        App.waitFor(5000, () -> shows(a, "Red"));
        print("poll", a);
        {
            android.webkit.WebView w = a.findViewById(R.id.polls_webview);
            org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL l = shadowOf(w).getLastLoadDataWithBaseURL();
            System.out.println("CHART " + (l == null ? null : l.data.replaceAll("(?s).*var data = (.*?);.*", "$1")));
        }
        App.click(a.findViewById(R.id.button_blogs));
        App.waitFor(5000, () -> shows(a, "Morning routine lab"));
        print("blogs", a);
        tapRow(a, "Morning routine lab");
        App.waitFor(5000, () -> shows(a, "Coffee first, then everything else."));
        print("blog posts", a);
        App.click(a.findViewById(R.id.button_home));
        App.waitFor(5000, () -> shows(a, "Profile"));
        tapRow(a, "Profile");
        App.waitFor(5000, () -> shows(a, "Member since May 2014"));
        App.waitFor(2000, () -> false);
        print("profile", a);
        App.click(a.findViewById(R.id.button_home));
        App.click(a.findViewById(R.id.button_rooms));
        App.click(a.findViewById(R.id.button_blogs));
        App.click(a.findViewById(R.id.button_home));
        App.waitFor(5000, () -> shows(a, "Tasks"));
        tapRow(a, "Tasks");
        App.waitFor(5000, () -> shows(a, "My tasks"));
        print("tasks", a);
        tapRow(a, "Morning routine lab");
        App.waitFor(5000, () -> shows(a, "Coffee first, then everything else."));
        print("task lab", a);
        App.click(a.findViewById(R.id.button_home));
        App.waitFor(5000, () -> shows(a, "Tasks"));
        tapRow(a, "Tasks");
        App.waitFor(5000, () -> shows(a, "My tasks"));
        tapRow(a, "Packaging ideas");
        App.waitFor(5000, () -> shows(a, "Colours"));
        print("task room", a);
    }

    @Test
    public void probe() throws Exception {
        StandIn.restart();
        ActivityController<MainActivity> c = App.launch();
        App.login(c.get(), "alice", "alice123", "demo");
        visit(c.get());

        StandIn.stop();
        shadowOf((ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        c.pause().stop().destroy();
        System.out.println("after destroy sched=" + Globals.schedulersSet);
        for (ClearViewScheduledService s : new ArrayList<>(Globals.schedulersSet)) s.cancelScheduledSaving();
        Globals.schedulersSet.clear();
        CVSaveManager.INSTANCE = null;
        Globals.saveManager = null;
        HomeManager.INSTANCE = null; RoomsManager.INSTANCE = null; DiariesManager.INSTANCE = null;
        BlogsManager.INSTANCE = null; PollsManager.INSTANCE = null;
        MainActivity.homeManager = null; MainActivity.diariesManager = null; MainActivity.roomsManager = null; MainActivity.blogsManager = null;
        ReflectionHelpers.setStaticField(MainActivity.class, "pollsManager", null);
        ReflectionHelpers.setStaticField(MainUserInfo.class, "INSTANCE", null);
        StateVars.clear();
        Globals.socialInfo = null;
        Globals.login = false;
        c = App.launch();
        System.out.println("=========== RELAUNCH OFFLINE");
        visit(c.get());
    }
}
