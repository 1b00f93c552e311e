/*
 * Shared helper that drives the app as one signed-in user and talks to the backend directly
 * through StandIn.call. The constructor restarts the backend, launches MainActivity and signs in.
 * The instance methods then move between screens, tap dialog choices and answer camera or gallery
 * intents through PhoneMedia. The static methods build JPEGs, check displayed colours, and read or
 * write backend records as either user. The static readers depend on MainUserInfo already holding
 * the key of the signed-in user.
 */
package gr.dorrafen.assets;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import gr.dorrafen.calendar.CellView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;
import gr.dorrafen.user.MainUserInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/** What the media tests do as alice: open the wall, attach from the camera or the gallery, ask the stand-in. */
final class Media {
    final MainActivity activity;

    /** Starts the stand-ins afresh and signs alice in through the login form. */
    Media() {
        // The restart comes first so that the launched app never sees records left by an earlier
        // test.
        StandIn.restart();
        activity = App.launch().get();
        assertTrue(App.login(activity, "alice", "alice123", "demo"));
        // Registered under the media store's authority, so the app's MediaStore inserts and
        // queries from here on reach PhoneMedia.
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    /** The page on view in the Home tab. */
    View page() {
        // Follows the home fragment's page adapter to its current target fragment, whose view is
        // null until that fragment has one.
        return activity.homeMainFragment.pageAdapter.targetFragment.getView();
    }

    /** Opens the wall from Home's Social row. */
    void openWall() {
        tapRow("Social");
        // The wall counts as open once its photo button exists in the page.
        assertTrue(App.waitFor(10000, () -> page().findViewById(R.id.post_photobutton) != null));
    }

    /** Opens a new entry of today in the Breakfast diary: the Diaries tab, the diary, a double tap on today. */
    void openNewDiaryEntry() {
        App.click(activity.findViewById(R.id.button_diaries));
        tapRow("Breakfast diary");
        // Waits for today's cell and for the calendar to report its diary info as retrieved, so
        // the taps below hit a populated calendar.
        assertTrue(App.waitFor(10000, () -> today() != null && activity.diariesMainFragment.pageAdapter.calendarFragment.diaryInfo.hasRetrievedInfo));
        // Two down-up pairs at (5, 5) inside today's cell, with the clock moved 100 ms after each,
        // make the double tap that opens a new entry.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) today().dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        assertTrue(App.waitFor(10000, () -> App.withText(screen(), "New diary entry") != null));
    }

    private CellView today() {
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // Matches the cell by its day-of-month text, for example "7"; cells from neighbouring
        // months are skipped because the same number can appear twice in a month grid.
        String day = String.valueOf(LocalDate.now().getDayOfMonth());
        // Returns null while the grid is not laid out yet, which lets openNewDiaryEntry keep
        // polling.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            CellView c = (CellView) grid.getChildAt(i);
            if (!c.isFromNextMonth && !c.isFromPreviousMonth && App.texts(c).contains(day)) return c;
        }
        return null;
    }

    /** Taps the shown list row with the given text, once it shows. */
    void tapRow(String text) {
        // The text serves as the assertion message, so a timeout names the missing row.
        assertTrue(text, App.waitFor(10000, () -> App.withText(screen(), text) != null));
        // The climb stops at the list's direct child, the row view that performItemClick expects;
        // a text outside any AbsListView has no such ancestor, and the climb fails.
        View row = App.withText(screen(), text);
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        // Clicks through the list itself, so its item-click listener gets the row's real position
        // and id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        App.idle();
    }

    /** Types into the page's input bar and taps Send. */
    void send(String text) {
        ((EditText) page().findViewById(R.id.edittextfield)).setText(text);
        // Queued main-looper work runs between typing the text and tapping Send.
        App.idle();
        App.click(page().findViewById(R.id.post_sendbutton));
    }

    /** The thumbnails in the input bar's row. */
    ViewGroup barRow() {
        return (ViewGroup) page().findViewById(R.id.posts_asset_scrollview);
    }

    /** The shown post row whose text is body. */
    View row(String body) {
        // Uses the same parent climb as tapRow, but searches only the current page rather than the
        // whole screen.
        View row = App.withText(page(), body);
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        return row;
    }

    /** Taps the photo button of the page's input bar and a choice of the dialog; returns what it started. */
    Intent attach(String choice) {
        App.click(page().findViewById(R.id.post_photobutton));
        return choose(choice);
    }

    /** Taps a choice of the open photo dialog and returns what it started. */
    Intent choose(String choice) {
        View button = App.withText(screen(), choice);
        assertNotNull(choice, button);
        App.click(button);
        // getNextStartedActivityForResult removes the intent from the queue; the intent it returns
        // is the one that shoot or pick must answer.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The camera: writes the shot where it was asked to and comes back with no data. */
    void shoot(Intent camera, byte[] shot) throws Exception {
        // The app must have passed an output address, which resolves through PhoneMedia.file to a
        // real path, so the bytes land where the app will read them.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull("the camera is given a file to write", output);
        Files.write(PhoneMedia.file(output).toPath(), shot);
        // The result carries an empty Intent with no data, so the app has to find the picture at
        // the output address it chose.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** The gallery: comes back with the address of the picked file. */
    void pick(Intent gallery, byte[] content, String name) throws Exception {
        // The file lives in the app's cache directory, and PhoneMedia.hold records its path so the
        // returned content address resolves to it in queries.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(PhoneMedia.hold(file.getPath())));
    }

    /** A short recorded video. */
    static byte[] clip() throws Exception {
        // Read from the test resources beside this class; a missing resource gives a null stream,
        // and the read fails.
        try (InputStream in = Media.class.getResourceAsStream("clip.mp4")) {
            return in.readAllBytes();
        }
    }

    static boolean showsColour(ImageView view, int rgb) {
        // Any drawable that is not a bitmap, such as a placeholder, counts as not showing the
        // colour.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is compared, and each channel may differ by up to 7 to allow for
        // JPEG compression; for a channel of 0x33 (51), the pixel may hold 44 to 58.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(rgb)) < 8 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 8;
    }

    static byte[] jpeg(int rgb, int width, int height) throws Exception {
        // Built with the desktop image API on the JVM and filled with one colour, so any sampled
        // pixel shows it.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The wall's post with this text as the stand-in holds it, or null. */
    static JSONObject storedPost(String body) throws Exception {
        // Reads the whole wall as the signed-in user; each entry wraps its post under
        // "social_comment".
        JSONArray all = get("social_comments.json").getJSONArray("social_comments");
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i).getJSONObject("social_comment");
            // The first post whose body matches exactly is returned, and any later duplicates are
            // ignored.
            if (body.equals(post.getString("body"))) return post;
        }
        return null;
    }

    static JSONObject get(String path) throws Exception {
        // The key comes from MainUserInfo, so this works only after the constructor's login has
        // stored it; no body is passed.
        return new JSONObject(call(path + "?api_key=" + MainUserInfo.getInstance().api_key, null));
    }

    /** Bob, on another device, posts on the wall with pictures of the given colours. */
    static void bobPosts(String body, int... colours) throws Exception {
        // Each colour becomes a 300x200 JPEG, sent base64-encoded as photo_data, and the returned
        // ids are collected in the order the colours are given.
        JSONArray ids = new JSONArray();
        for (int colour : colours) {
            JSONObject photo = new JSONObject().put("photo_data", Base64.getEncoder().encodeToString(jpeg(colour, 300, 200)));
            ids.put(new JSONObject(call("user_assets/save", new JSONObject().put("api_key", bobKey()).put("user_asset", photo)))
                    .getJSONObject("user_asset").getInt("id"));
        }
        bobPosts(body, ids);
    }

    /** Bob, on another device, posts on the wall with a video the video host holds. */
    static void bobPosts(String body, String videoId) throws Exception {
        // The video id string goes straight into the post's asset list, with no upload step.
        bobPosts(body, new JSONArray().put(videoId));
    }

    private static void bobPosts(String body, JSONArray assets) throws Exception {
        // Every asset entry, whether a numeric photo id or a video id string, is sent as given
        // under user_assets.
        call("social_comments/save", new JSONObject().put("api_key", bobKey()).put("user_assets", assets)
                .put("social_comment", new JSONObject().put("body", body)));
    }

    private static String bobKey() throws Exception {
        // Signs the other user in anew on every call and returns that session's api_key.
        return new JSONObject(call("user_sessions/save", new JSONObject().put("login", "bob").put("password", "bob123")))
                .getJSONObject("user").getString("api_key");
    }

    private static String call(String path, JSONObject body) throws Exception {
        // A null body stays null rather than becoming the text "null".
        return StandIn.call(path, body == null ? null : body.toString());
    }
}
