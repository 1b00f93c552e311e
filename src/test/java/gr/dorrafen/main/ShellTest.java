/*
 * Robolectric tests of MainActivity's shell against StandIn. Each test launches through launch(),
 * which keeps the controller in the app field. relaunch swaps that controller for a fresh activity
 * from Relaunch, to exercise starting from a saved session. The @After method reads that field and
 * Globals.login to sign out and close whatever is still open. Private helpers find views that are
 * actually shown and read the newest dialog through ShadowDialog. They also send Back key presses
 * and connectivity broadcasts, and tap rows in any AdapterView.
 */
package gr.dorrafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.Relaunch;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The shell's jobs, each from MainActivity against the stand-in: signing in, starting again, the
 * password hint, the tabs, the language, the offline bar, Back and logout. The methods share the
 * process, so after each one the app's own logout runs if someone is signed in, and the activity
 * is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Tab button ids in bar order, Home first; titles in the tab test and assertHighlighted index
     * against this order.
     */
    private static final int[] TABS = {R.id.button_home, R.id.button_rooms, R.id.button_diaries, R.id.button_polls, R.id.button_blogs};

    /**
     * Controller of the newest activity; launch and relaunch replace it, so teardown always closes
     * the latest one.
     */
    private ActivityController<MainActivity> app;

    @After
    public void logOutAndClose() {
        // Logout runs only while someone is signed in; it deletes the saved session, so the next
        // test starts at the login form.
        if (Globals.login) MainUserInfo.getInstance().logout();
        // Null when a test failed before launching; otherwise closed in lifecycle order.
        if (app != null) app.pause().stop().destroy();
        // Lets the teardown callbacks run before the next test begins.
        App.idle();
    }

    private MainActivity launch() {
        app = App.launch();
        return app.get();
    }

    private MainActivity relaunch() {
        // Relaunch hands back a new controller; the field must follow it, or teardown would close
        // the old activity.
        app = Relaunch.relaunch(app);
        return app.get();
    }

    @Test
    public void loginFormRefusesBadInputWithTheReason() {
        StandIn.start();
        MainActivity activity = launch();

        // An empty user name sends nothing: a sent request would come back refused, with a dialog.
        attempt(activity, "", "alice123", "demo");
        // A fixed two-second wait: no dialog at its end means no request went out.
        App.waitFor(2000, () -> false);
        assertNull(dialogMessage());

        attempt(activity, "alice", "wrong", "demo");
        assertTrue(App.waitFor(10000, () -> dialogMessage() != null));
        // Compared after trimming, so whitespace around the message does not matter.
        assertEquals("Wrong user name or password", dialogMessage().trim());
        ShadowDialog.getLatestDialog().dismiss();

        attempt(activity, "alice", "alice123", "no such project");
        assertTrue(App.waitFor(10000, () -> dialogMessage() != null));
        // The project error comes from the app's own string resource, and no tab bar appears.
        assertEquals(activity.getString(R.string.Project_not_found), dialogMessage());
        assertNull(activity.findViewById(R.id.button_home));

        // Closed and opened again in the same process: no session was saved, so the form comes back.
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();
        // Back on the login form finishes the activity.
        assertTrue(activity.isFinishing());
        assertNotNull(launch().findViewById(R.id.username));
    }

    @Test
    public void passwordHintShowsHowToResetAndOkClosesIt() {
        // No server is started: the hint dialog needs none.
        MainActivity activity = launch();
        App.click(App.withText(activity.getWindow().getDecorView(), "Forgot your password?"));
        assertEquals(activity.getString(R.string.WARNING_RESET_PASSWORD), dialogMessage());
        App.click(App.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        // OK closes the dialog, so the newest dialog is no longer showing.
        assertNull(dialogMessage());
    }

    @Test
    public void signsInToHomeThenEachTabShowsItsRootAndTheActiveTabGoesBackToIt() {
        StandIn.start();
        MainActivity activity = launch();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        assertTrue(App.waitFor(5000, () -> shows(activity, "Welcome Alice")));
        assertHighlighted(activity, R.id.button_home);

        // Indexed like TABS; slot 0 stays null because the loop starts at 1 and skips Home.
        String[] titles = {null, "Rooms", "Diaries", "Polls", "Blogs"};
        for (int i = 1; i < TABS.length; i++) {
            int tab = TABS[i];
            String title = titles[i];
            App.click(activity.findViewById(tab));
            // shown() picks the visible top_title; findViewById would return the first one in tree
            // order, whether shown or not.
            assertTrue(title, App.waitFor(5000, () -> title.contentEquals(((TextView) shown(activity, R.id.top_title)).getText())));
            assertHighlighted(activity, tab);
        }

        App.click(activity.findViewById(R.id.button_rooms));
        assertTrue(App.waitFor(5000, () -> shows(activity, "Welcome room")));
        tapRow(activity, "Welcome room");
        assertTrue(App.waitFor(5000, () -> shows(activity, "Back")));
        // Tapping the active tab while on a room's page must return to the tab's root list, with
        // no Back button.
        App.click(activity.findViewById(R.id.button_rooms));
        assertTrue(App.waitFor(5000, () -> !shows(activity, "Back") && shows(activity, "Welcome room")));
        assertHighlighted(activity, R.id.button_rooms);
    }

    @Test
    public void startsAgainFromTheSavedSessionOnlineAndOffline() {
        StandIn.start();
        // A successful login saves the session that relaunch starts from.
        assertTrue(App.login(launch(), "alice", "alice123", "demo"));

        MainActivity online = relaunch();
        assertTrue(App.waitFor(10000, () -> shows(online, "Welcome Alice")));
        assertNull(online.findViewById(R.id.username));
        // Online start from the session: no login form and no offline bar.
        assertFalse(offlineBar(online));

        StandIn.stop();
        // With the server stopped and no active network, the next start must still reach Home from
        // the session and show the offline bar.
        shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = relaunch();
        assertTrue(App.waitFor(10000, () -> shows(offline, "Welcome Alice") && offlineBar(offline)));
        assertNull(offline.findViewById(R.id.username));
        // The project lets members see and follow each other; the saved session keeps that offline.
        assertTrue(MainUserInfo.getInstance().canViewOtherUsers);
        assertTrue(MainUserInfo.getInstance().allowFollowFunctionality);
    }

    /** noa's language is Hebrew; ivo's ("it") is not one the app offers, so the device's stays, also on the next start. */
    @Test
    public void theLoginRepliesLanguageSetsTheLocaleAndHebrewTurnsRightToLeftOn() {
        StandIn.start();
        Locale device = Locale.getDefault();
        MainActivity activity = launch();

        assertTrue(App.login(activity, "noa", "noa123", "demo"));
        // The locale is read from the activity's resources after the login reply.
        assertEquals("he", activity.getResources().getConfiguration().locale.getLanguage());
        assertTrue(Globals.languageRTL);
        // The tab labels must appear exactly and in bar order.
        assertEquals(Arrays.asList("בית", "חדרים", "יומנים", "סקרים", "בלוגים"), App.texts(shown(activity, R.id.tab_content)));

        logOutFromSettings(activity);
        assertTrue(App.login(activity, "ivo", "ivo123", "demo"));
        // The device locale stays as captured before the first launch.
        assertEquals(device, activity.getResources().getConfiguration().locale);
        assertFalse(Globals.languageRTL);

        MainActivity again = relaunch();
        assertTrue(App.waitFor(10000, () -> again.findViewById(R.id.button_home) != null));
        // The locale also stays the device's on the next start from the saved session.
        assertEquals(device, again.getResources().getConfiguration().locale);
    }

    /** hans's language is German. */
    @Test
    public void aMemberWhoseLanguageIsGermanSeesTheTabBarInGerman() {
        StandIn.start();
        MainActivity activity = launch();
        assertTrue(App.login(activity, "hans", "hans123", "demo"));
        // The tab labels must appear exactly and in bar order.
        assertEquals(Arrays.asList("Start", "Räume", "Tagebücher", "Umfragen", "Blogs"), App.texts(shown(activity, R.id.tab_content)));
    }

    @Test
    public void offlineBarShowsOnAFailedRequestOrLostNetworkAndHidesOnTheNextSuccess() {
        StandIn.start();
        MainActivity activity = launch();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        assertTrue(App.waitFor(5000, () -> shows(activity, "Welcome Alice") && !offlineBar(activity)));

        StandIn.stop();
        // With the server down, the Rooms tab's request fails and the bar shows.
        App.click(activity.findViewById(R.id.button_rooms));
        assertTrue(App.waitFor(10000, () -> offlineBar(activity)));

        StandIn.start();
        App.click(activity.findViewById(R.id.button_polls));
        // The next successful request, for the Polls tab, hides it again.
        assertTrue(App.waitFor(10000, () -> shows(activity, "Which box colour do you prefer?") && !offlineBar(activity)));

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(null);
        broadcastConnectivity(activity, true);
        // A lost network alone shows the bar right after the broadcast is handled, with no request
        // and no waiting.
        assertTrue(offlineBar(activity));

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcastConnectivity(activity, false);
        // A connected Wi-Fi network and a broadcast with no-connectivity false hide the bar again.
        assertFalse(offlineBar(activity));
    }

    @Test
    public void backGoesOnePageUpAndClosesTheAppAtATabsRoot() {
        StandIn.start();
        MainActivity activity = launch();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        App.click(activity.findViewById(R.id.button_rooms));
        assertTrue(App.waitFor(5000, () -> shows(activity, "Welcome room")));

        tapRow(activity, "Welcome room");
        assertTrue(App.waitFor(5000, () -> shows(activity, "Back")));
        // The on-screen Back button leads back to the room list.
        App.click(App.withText(activity.getWindow().getDecorView(), "Back"));
        assertTrue(App.waitFor(5000, () -> !shows(activity, "Back") && shows(activity, "Welcome room")));

        tapRow(activity, "Welcome room");
        assertTrue(App.waitFor(5000, () -> shows(activity, "Back")));
        // The Back key also goes up one page, and the app stays open.
        pressBack(activity);
        assertTrue(App.waitFor(5000, () -> !shows(activity, "Back") && shows(activity, "Welcome room")));
        assertFalse(activity.isFinishing());

        pressBack(activity);
        // At a tab's root, Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressedAsTheDiariesTabIsLeftClosesTheApp() {
        StandIn.start();
        MainActivity activity = launch();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        App.click(activity.findViewById(R.id.button_diaries));
        assertTrue(App.waitFor(10000, () -> shows(activity, "Breakfast diary")));

        // Back comes before the Home tab has taken the diaries' place.
        activity.findViewById(R.id.button_home).performClick();
        // performClick and no App.idle before this press, so Back arrives while the switch is
        // still pending.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsLogoutAsksThenShowsTheLoginFormAndForgetsTheSession() {
        StandIn.start();
        MainActivity activity = launch();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        // The saved session lives at the appSaveRoot directory under the name held in the
        // USER_INFO string.
        File session = new File(Globals.appSaveRoot, activity.getString(R.string.USER_INFO));
        assertTrue(session.exists());

        App.click(shown(activity, R.id.home_settings));
        App.click(App.withText(activity.getWindow().getDecorView(), "Log out"));
        // Logout first asks for confirmation with the TEXT_LOGOUT text.
        assertEquals(activity.getString(R.string.TEXT_LOGOUT), dialogMessage());
        App.click(App.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));

        assertNotNull(activity.findViewById(R.id.username));
        assertNull(activity.findViewById(R.id.button_home));
        // Confirming deletes the session file, so the next start shows the form again.
        assertFalse(session.exists());
        assertNotNull(relaunch().findViewById(R.id.username));
    }

    @Test
    public void aSavedSessionThatTheServerNowRefusesShowsTheLoginFormAfterTheDialog() throws Exception {
        StandIn.start();
        assertTrue(App.login(launch(), "alice", "alice123", "demo"));
        // alice's password is changed on the server
        String data = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8);
        Path changed = Files.createTempFile("password-changed", ".json");
        // Every quoted "alice123" in the copy becomes "alice456"; the file read from stubs is left
        // unchanged.
        Files.write(changed, data.replace("\"alice123\"", "\"alice456\"").getBytes(StandardCharsets.UTF_8));
        StandIn.stop();
        // The server now serves the changed copy, so the saved password is refused at the next
        // start.
        StandIn.start(changed.toString());
        try {
            MainActivity activity = relaunch();
            assertTrue(App.waitFor(10000, () -> dialogMessage() != null));
            assertEquals("Wrong user name or password", dialogMessage().trim());
            App.click(App.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
            assertNotNull(activity.findViewById(R.id.username));
            assertTrue(App.login(activity, "alice", "alice456", "demo"));
        } finally {
            // Runs even when an assertion fails, so the server is restarted before the next test.
            StandIn.restart();
        }
    }

    /**
     * Fills the three login fields and taps "Log in" without waiting; callers decide what to wait
     * for.
     */
    private static void attempt(MainActivity activity, String user, String password, String projectCode) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.project_code)).setText(projectCode);
        App.click(App.withText(activity.getWindow().getDecorView(), "Log in"));
    }

    private static void logOutFromSettings(MainActivity activity) {
        App.click(shown(activity, R.id.home_settings));
        // The menu entry and OK are found through string resources, so this works in whatever
        // language the login set, such as the Hebrew one before it.
        App.click(App.withText(activity.getWindow().getDecorView(), activity.getString(R.string.TEXT_LOGOUT)));
        App.click(App.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.ok)));
    }

    private static void assertHighlighted(MainActivity activity, int selected) {
        for (int tab : TABS) {
            // The resource id the tab's background drawable was created from: tab_bg_on for the
            // selected tab, tab_bg for every other.
            int background = shadowOf(activity.findViewById(tab).getBackground()).getCreatedFromResId();
            assertEquals(tab == selected ? R.drawable.tab_bg_on : R.drawable.tab_bg, background);
        }
    }

    private static void pressBack(MainActivity activity) {
        // Sends a full key press, down then up, then idles so the Back handling has run before the
        // caller checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        App.idle();
    }

    private static void broadcastConnectivity(MainActivity activity, boolean lost) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The no-connectivity extra tells the receiver whether the network was lost.
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost);
        activity.sendBroadcast(change);
        App.idle();
    }

    /** The first shown view with the given id, or null. */
    private static View shown(Activity activity, int id) {
        // Breadth-first over the window's views: the match nearest the root wins, and isShown
        // skips views hidden by themselves or by any ancestor.
        ArrayDeque<View> queue = new ArrayDeque<View>();
        queue.add(activity.getWindow().getDecorView());
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (view.getId() == id && view.isShown()) return view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) queue.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        return App.withText(activity.getWindow().getDecorView(), text) != null;
    }

    private static boolean offlineBar(Activity activity) {
        // The bar counts only while it is actually on screen, not merely present in the tree.
        return shown(activity, R.id.connection_status_ll) != null;
    }

    /** The message of the dialog on screen, or null when none shows. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        // Takes the dialog's first text as its message, which holds only while the message
        // precedes the buttons in the tree.
        List<String> texts = App.texts(dialog.getWindow().getDecorView());
        return texts.isEmpty() ? null : texts.get(0);
    }

    /** Taps the list row that shows the text, as the list passes a tap on. */
    private static void tapRow(Activity activity, String text) {
        View row = App.withText(activity.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }
}
