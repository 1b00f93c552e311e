package gr.dorrafen.assets;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.user.MainUserInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the media tests do as alice: open the wall, attach from the camera or the gallery, ask the stand-in. */
final class Media {
    final MainActivity activity;

    /** Starts the stand-ins afresh and signs alice in through the login form. */
    Media() {
        StandIn.restart();
        activity = App.launch().get();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        Robolectric.setupContentProvider(Picker.class, Picker.AUTHORITY);
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    /** The page on view in the Home tab. */
    View page() {
        return activity.homeMainFragment.pageAdapter.targetFragment.getView();
    }

    /** Opens the wall from Home's Social row. */
    void openWall() {
        assertTrue(App.waitFor(10000, () -> App.withText(screen(), "Social") != null));
        View row = App.withText(screen(), "Social");
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertTrue(App.waitFor(10000, () -> page().findViewById(R.id.post_photobutton) != null));
    }

    /** Taps a choice of the open photo dialog and returns what it started. */
    Intent choose(String choice) {
        View button = App.withText(screen(), choice);
        assertNotNull(choice, button);
        App.click(button);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The camera: writes the shot where it was asked to and comes back with no data. */
    void shoot(Intent camera, byte[] shot) throws Exception {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) { shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(160, 120, android.graphics.Bitmap.Config.ARGB_8888))); return; }
        Files.write(new File(output.getPath()).toPath(), shot);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** The gallery: comes back with the address of the picked file. */
    void pick(Intent gallery, byte[] content, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Picker.hold(file.getPath())));
    }

    static byte[] jpeg(int rgb, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The wall's post with this text as the stand-in holds it, or null. */
    static JSONObject storedPost(String body) throws Exception {
        JSONArray all = get("social_comments.json").getJSONArray("social_comments");
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i).getJSONObject("social_comment");
            if (body.equals(post.getString("body"))) return post;
        }
        return null;
    }

    static JSONObject get(String path) throws Exception {
        URL url = new URL("http://demo.project-host.example/api/" + path + "?api_key=" + MainUserInfo.getInstance().api_key);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
