/*
 * Helpers behind the profile tests. start brings up StandIn and the app, and signs in only when
 * the login field shows. Later lookups go through shown, a breadth-first walk that skips hidden
 * views, so view, profileOf and waitForProfile match only what is on screen. network fakes
 * connectivity changes, jpeg builds test photos, and restartWith reruns StandIn on edited data.
 * get and post reach StandIn directly, and get needs a signed-in member for its key.
 */
package gr.dorrafen.profile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.user.MainUserInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the profile tests do on the screen, and how they set up and read the stand-in. */
final class ProfileScreen {
    private ProfileScreen() {}

    /** Starts the stand-in and the app, and signs in unless the saved session already did. */
    static MainActivity start(String user, String password) {
        StandIn.start();
        MainActivity activity = App.launch().get();
        // The username field shows only when no session was restored; when a session was restored,
        // login is skipped.
        if (activity.findViewById(R.id.username) != null && !App.login(activity, user, password, "demo")) {
            throw new AssertionError("no sign-in: " + App.texts(activity.getWindow().getDecorView()));
        }
        // Waits for the home list's Profile row, the point where every profile test begins.
        App.waitFor(10000, () -> App.withText(activity.getWindow().getDecorView(), "Profile") != null);
        return activity;
    }

    /** Taps the list row that shows the given text, as a finger on the row does. */
    static void tapRow(MainActivity activity, String text) {
        View row = App.withText(activity.getWindow().getDecorView(), text);
        if (row == null) throw new AssertionError("no row shows \"" + text + "\"");
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }

    /** The shown profile page (header, tabs and pages) whose header names the member, or null. */
    static View profileOf(MainActivity activity, String name) {
        // Several profile pages may be stacked; only a shown one whose header title equals the
        // name counts.
        for (View view : shown(activity.getWindow().getDecorView(), R.id.profile)) {
            TextView title = (TextView) view.findViewById(R.id.profile_title);
            if (name.contentEquals(title.getText())) return view;
        }
        return null;
    }

    /** Opens the profile page of the named member that the last tap led to, once its header shows. */
    static View waitForProfile(MainActivity activity, String name) {
        // The wait's result is ignored and the lookup is repeated, so a missing page fails with
        // the on-screen texts.
        App.waitFor(10000, () -> profileOf(activity, name) != null);
        View profile = profileOf(activity, name);
        if (profile == null) throw new AssertionError("no profile of " + name + ": " + App.texts(activity.getWindow().getDecorView()));
        return profile;
    }

    /** The shown views with the id below root. */
    static java.util.List<View> shown(View root, int id) {
        java.util.List<View> found = new java.util.ArrayList<View>();
        ArrayDeque<View> queue = new ArrayDeque<View>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            // A hidden view's whole subtree is skipped, because its children are never queued.
            if (!view.isShown()) continue;
            if (view.getId() == id) found.add(view);
            if (view instanceof ViewGroup) {
                // Children are queued in order, so results come out by depth first and then by
                // position.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) queue.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return found;
    }

    /** The first shown view with the id below root. */
    static View view(View root, int id) {
        java.util.List<View> found = shown(root, id);
        if (found.isEmpty()) throw new AssertionError("nothing shown with id " + id + " in " + App.texts(root));
        // Breadth-first order makes this the shallowest match.
        return found.get(0);
    }

    /** The edit field that shows the given text. */
    static EditText field(View root, String text) {
        View view = App.withText(root, text);
        // Only an EditText counts; a label with the same text fails.
        if (!(view instanceof EditText)) throw new AssertionError("no field shows \"" + text + "\" in " + App.texts(root));
        return (EditText) view;
    }

    /** Makes the device's network go away or come back, as the system tells the app. */
    static void network(MainActivity activity, boolean on) {
        // A null active network means offline, and online is a connected Wi-Fi network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The broadcast reaches CONNECTIVITY_ACTION receivers, and EXTRA_NO_CONNECTIVITY mirrors
        // the state set above.
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
        activity.sendBroadcast(intent);
        App.idle();
    }

    /** A small JPEG of one colour. */
    static byte[] jpeg(int rgb) throws Exception {
        // Fills a 40x40 RGB image with one colour, so any pixel sampled later reads about that
        // colour after JPEG coding.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Starts the stand-in afresh on a copy of its data file in which each text is replaced by the
     * one after it; the member's saved session stays valid.
     */
    static void restartWith(String... textsAndReplacements) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8);
        // Each replacement works on the result of the one before it, and each text must be present
        // at its turn.
        for (int i = 0; i < textsAndReplacements.length; i += 2) {
            if (!data.contains(textsAndReplacements[i])) throw new AssertionError("not in the data file: " + textsAndReplacements[i]);
            data = data.replace(textsAndReplacements[i], textsAndReplacements[i + 1]);
        }
        // Written under target, so stubs/data.json is left untouched.
        Files.write(Paths.get("target/profile-data.json"), data.getBytes(StandardCharsets.UTF_8));
        StandIn.stop();
        StandIn.start("target/profile-data.json");
    }

    /** GETs an api path from the stand-in with the signed-in member's key. */
    static JSONObject get(String path) throws Exception {
        // The path must not already carry a query, because "?api_key=" is appended as it stands.
        return new JSONObject(StandIn.call(path + "?api_key=" + MainUserInfo.getInstance().api_key, null));
    }

    /** POSTs a JSON body to an api path of the stand-in, as the app's own calls do. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        // Adds no key; the caller puts it in the path, as FollowTest does.
        return new JSONObject(StandIn.call(path, body.toString()));
    }
}
