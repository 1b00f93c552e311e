package gr.dorrafen.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import gr.dorrafen.blogs.BlogsManager;
import gr.dorrafen.calendar.CellView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiariesManager;
import gr.dorrafen.generic.ClearViewScheduledService;
import gr.dorrafen.home.HomeManager;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.polls.PollsManager;
import gr.dorrafen.rooms.RoomsManager;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.StateVars;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class OutboxProbe {

    static void print(String label, MainActivity a) {
        System.out.println("---- " + label + " ---- sched=" + Globals.schedulersSet + " queue=" + queue());
        System.out.println(App.texts(a.getWindow().getDecorView()));
    }
    static String queue() {
        if (CVSaveManager.INSTANCE == null) return "none";
        StringBuilder b = new StringBuilder();
        for (CVInfo i : CVSaveManager.INSTANCE.mutToSaveInfos) b.append(i.getClass().getSimpleName()).append('/').append(i.action).append('/').append(i.state).append(' ');
        return b.toString();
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
    static View rowOf(MainActivity a, String t, int id) {
        View v = App.withText(a.getWindow().getDecorView(), t);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }
    static View page(MainActivity a) { return a.homeMainFragment.pageAdapter.targetFragment.getView(); }
    static void write(MainActivity a, String text) {
        ((EditText) page(a).findViewById(R.id.edittextfield)).setText(text);
        App.idle();
        App.click(page(a).findViewById(R.id.post_sendbutton));
    }
    static void network(MainActivity activity, boolean on) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
        activity.sendBroadcast(intent);
        App.idle();
    }
    static String call(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://demo.project-host.example/api/" + path).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
    static String key(String who, String pw) throws Exception {
        return new JSONObject(call("user_sessions/save", new JSONObject().put("login", who).put("password", pw))).getJSONObject("user").getString("api_key");
    }
    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
    static CellView cell(MainActivity a, int day) {
        android.widget.GridView grid = (android.widget.GridView) a.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            CellView c = (CellView) grid.getChildAt(i);
            if (!c.isFromNextMonth && !c.isFromPreviousMonth && App.texts(c).contains(String.valueOf(day))) return c;
        }
        return null;
    }
    static EditText edit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { EditText f = edit(((ViewGroup) view).getChildAt(i)); if (f != null) return f; }
        return null;
    }

    @Test
    public void probe() throws Exception {
        StandIn.restart();
        String bob = key("bob", "bob123");
        call("social_comments/save", new JSONObject().put("api_key", bob).put("social_comment", new JSONObject().put("body", "Bob asks")));
        ActivityController<MainActivity> c = App.launch();
        MainActivity a = c.get();
        App.login(a, "alice", "alice123", "demo");
        App.click(a.findViewById(R.id.button_polls));
        App.waitFor(5000, () -> shows(a, "Which box colour do you prefer?"));
        tapRow(a, "Which box colour do you prefer?");
        App.waitFor(5000, () -> shows(a, "Red"));
        App.click(a.findViewById(R.id.button_diaries));
        App.waitFor(5000, () -> shows(a, "Breakfast diary"));
        tapRow(a, "Breakfast diary");
        App.waitFor(5000, () -> a.findViewById(R.id.gridview) != null);
        App.waitFor(2000, () -> false);
        App.click(a.findViewById(R.id.button_home));
        App.waitFor(8000, () -> shows(a, "Social"));
        tapRow(a, "Social");
        App.waitFor(5000, () -> shows(a, "Bob asks"));
        StandIn.stop();
        write(a, "Queued post");
        App.waitFor(3000, () -> false);
        print("after post", a);
        App.click(rowOf(a, "Bob asks", R.id.like_img_rl));
        App.waitFor(3000, () -> false);
        print("after like", a);
        App.click(rowOf(a, "Has anyone tried the new cereal?", R.id.reply_img_rl));
        App.waitFor(3000, () -> shows(a, "Not yet."));
        write(a, "Queued comment");
        App.waitFor(3000, () -> false);
        print("after comment", a);
        App.click(a.findViewById(R.id.button_polls));
        App.waitFor(5000, () -> shows(a, "Which box colour do you prefer?"));
        tapRow(a, "Which box colour do you prefer?");
        App.waitFor(5000, () -> shows(a, "Red"));
        tapRow(a, "Red");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        App.waitFor(3000, () -> false);
        print("after vote", a);
        App.click(a.findViewById(R.id.button_diaries));
        App.waitFor(5000, () -> shows(a, "Breakfast diary"));
        tapRow(a, "Breakfast diary");
        App.waitFor(5000, () -> a.findViewById(R.id.gridview) != null);
        App.waitFor(2000, () -> false);
        int today = LocalDate.now().getDayOfMonth();
        CellView cv = cell(a, today);
        touch(cv, MotionEvent.ACTION_DOWN); touch(cv, MotionEvent.ACTION_UP);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        touch(cv, MotionEvent.ACTION_DOWN); touch(cv, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        App.waitFor(3000, () -> shows(a, "New diary entry"));
        View title = App.withText(a.getWindow().getDecorView(), "What did you eat?");
        EditText box = edit((View) title.getParent()); box.requestFocus(); box.setText("Queued eggs"); App.idle();
        title = App.withText(a.getWindow().getDecorView(), "Did you eat at home?");
        App.click(((View) title.getParent()).findViewById(R.id.question_phrase));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        tapRow(a, "Yes");
        a.onBackPressed();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        App.click(App.withText(a.getWindow().getDecorView(), "Save"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        App.waitFor(3000, () -> false);
        print("after diary", a);

        network(a, false);
        c.pause().stop().destroy();
        System.out.println("after destroy sched=" + Globals.schedulersSet);
        for (ClearViewScheduledService s : new ArrayList<>(Globals.schedulersSet)) s.cancelScheduledSaving();
        Globals.schedulersSet.clear();
        CVSaveManager.INSTANCE.cancelScheduledSaving();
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
        MainActivity b = c.get();
        System.out.println("=========== RELAUNCH OFFLINE");
        App.waitFor(8000, () -> shows(b, "Social"));
        print("home", b);
        tapRow(b, "Social");
        App.waitFor(5000, () -> shows(b, "Bob asks"));
        App.waitFor(2000, () -> false);
        print("wall", b);
        StandIn.start();
        network(b, true);
        App.waitFor(10000, () -> CVSaveManager.INSTANCE.mutToSaveInfos.isEmpty());
        App.waitFor(3000, () -> false);
        print("after reconnect", b);
        String ak = MainUserInfo.getInstance().api_key;
        System.out.println("SERVER wall " + call("social_comments.json?api_key=" + ak, null));
        System.out.println("SERVER comments " + call("social_comments/6.json?api_key=" + ak, null));
        System.out.println("SERVER poll " + call("polls/show/1.json?api_key=" + ak, null));
        System.out.println("SERVER cal " + call("calendars/1.json?api_key=" + ak, null));
    }
}
