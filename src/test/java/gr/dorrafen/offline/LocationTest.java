/*
 * Checks that saved items carry coordinates from the device's location. A last known GPS fix is
 * set on the shadow LocationManager before launch, and a comment and a post written next must
 * carry it. A newer network fix is then pushed, and a diary entry saved afterwards must carry that
 * fix instead. The values are read back from StandIn's JSON and joined as "lat lon" strings.
 * Finally, Globals.latLonManager must be a registered location listener while the activity is
 * started, and no listener may remain after pause and stop.
 */
package gr.dorrafen.offline;

import static gr.dorrafen.offline.Offline.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.ui.generic.Globals;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * While MainActivity is started, the device's last known location, and then any newer fix,
 * goes with each post, comment and diary entry saved, and the stand-in keeps it; once the activity
 * stops, the app no longer listens for fixes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class LocationTest {

    private static final String CEREAL = "Has anyone tried the new cereal?";

    @Test
    public void savedItemsCarryTheLatestFixWhileTheActivityIsStarted() throws Exception {
        // The shadow belongs to the application's LocationManager, the same service the app asks
        // for, so fixes set here reach the app.
        ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // This fix is set before launch, so the first items can only get their coordinates from
        // the last known location, with no update delivered yet.
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 37.9838, 23.7275, 1000));
        StandIn.restart();
        ActivityController<MainActivity> app = App.launch();
        MainActivity a = app.get();
        assertTrue(App.login(a, "alice", "alice123", "demo"));

        openWall(a, CEREAL, "Not yet.");
        write(a, "Comment from Athens");
        App.click(a.homeMainFragment.pageAdapter.targetFragment.getView().findViewById(R.id.home_back_button));
        assertTrue(waitShows(a, CEREAL));
        write(a, "Post from Athens");

        // simulateLocation hands this newer network-provider fix to the registered listeners; the
        // diary entry saved after it must carry these coordinates, not the first fix.
        device.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.6401, 22.9444, 2000));
        tab(a, R.id.button_diaries);
        assertTrue(waitShows(a, "Breakfast diary"));
        tapRow(a, "Breakfast diary");
        assertTrue(App.waitFor(10000, () -> cell(a, 1) != null));
        doubleTapDay(a, LocalDate.now().getDayOfMonth());
        assertTrue(waitShows(a, "New diary entry"));
        saveBreakfast(a, "Toast in Thessaloniki");
        // The entry goes out through the save manager's queue, and an empty mutToSaveInfos means
        // it was sent before the server is read below.
        assertTrue(App.waitFor(10000, () -> Globals.saveManager.mutToSaveInfos.isEmpty()));

        // Index 1 is the comment just written, after the existing reply that openWall waited for.
        JSONObject comment = new JSONObject(server("social_comments/6.json")).getJSONObject("social_comment")
                .getJSONArray("comments").getJSONObject(1).getJSONObject("comment");
        assertEquals("Comment from Athens", comment.getString("body"));
        assertEquals("37.9838 23.7275", comment.getDouble("lat") + " " + comment.getDouble("lon"));
        // The post just written is the first entry of the wall list.
        JSONObject post = new JSONObject(server("social_comments.json")).getJSONArray("social_comments")
                .getJSONObject(0).getJSONObject("social_comment");
        assertEquals("Post from Athens", post.getString("body"));
        assertEquals("37.9838 23.7275", post.getDouble("lat") + " " + post.getDouble("lon"));
        // The entry is found by today's cdate followed by lat and lon; [^}]* keeps the match
        // inside one JSON object, so another entry's coordinates cannot be picked up.
        Matcher entry = Pattern.compile("\"cdate\":\"" + LocalDate.now() + "\"[^}]*\"lat\":([0-9.]+),\"lon\":([0-9.]+)")
                .matcher(server("calendars/1.json"));
        assertTrue(server("calendars/1.json"), entry.find());
        assertEquals("40.6401 22.9444", entry.group(1) + " " + entry.group(2));

        assertTrue(device.getLocationUpdateListeners().contains(Globals.latLonManager));
        // After pause and stop, the listener list must be empty, so the app no longer receives
        // fixes.
        app.pause().stop();
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    private static Location fix(String provider, double lat, double lon, long time) {
        // Only provider, latitude, longitude and time in milliseconds are set; the tests read
        // nothing else from a fix.
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }
}
