/*
 * Exercises Alice's own profile: editing a text answer and a multi-pick answer and then saving,
 * refusing to save when a required answer is empty, and uploading a picked photo. Results are read
 * back from StandIn through answers(), so each check sees what the server stored rather than what
 * the screen shows. The photo test hands the pick result to the activity, with Gallery serving the
 * file behind the returned content address.
 */
package gr.dorrafen.profile;

import static gr.dorrafen.profile.ProfileScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.user.MainUserInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One's own profile, its answers, and its picture. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ProfileEditTest {

    /** The answers of the signed-in member's profile attribute, as the stand-in keeps them. */
    private static JSONArray answers(int attribute) throws Exception {
        // Walks user.personal_details.profile_attributes and returns profile_answers of the entry
        // whose id matches. In these tests attribute 1 holds the Age text and attribute 2 holds
        // the sports picks.
        JSONArray questions = get("users/1.json").getJSONObject("user").getJSONObject("personal_details").getJSONArray("profile_attributes");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i).getJSONObject("profile_attribute");
            if (question.getInt("id") == attribute) return question.getJSONArray("profile_answers");
        }
        throw new AssertionError("no attribute " + attribute);
    }

    /** Whether the image view shows a picture of about the given colour. */
    private static boolean showsColour(ImageView view, int rgb) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        // Samples the single pixel at (20, 20), so the bitmap must be at least 21 pixels in each
        // direction.
        int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(20, 20);
        // Each channel may be off by up to 7, because JPEG coding shifts colours. For 0xCC3366,
        // red is accepted from 197 to 211.
        return Math.abs(Color.red(pixel) - Color.red(rgb)) < 8 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 8;
    }

    @Test
    public void homeProfileRowShowsTheAnswersAndSaveSendsATextAndAPickAnswer() throws Exception {
        MainActivity activity = start("alice", "alice123");
        tapRow(activity, "Profile");
        View profile = waitForProfile(activity, "Alice");
        List<String> texts = App.texts(profile);
        assertTrue(texts.toString(), texts.containsAll(List.of("Member since May 2014", "E-mail", "alice@demo.example", "Age", "Sports you play", "Tennis")));

        // Finds the Age field by the value StandIn currently holds, so the test does not depend on
        // a fixed age.
        EditText age = field(profile, answers(1).getJSONObject(0).getJSONObject("profile_answer").getString("title"));
        age.requestFocus();
        age.setText("35");
        // Tapping the current sports answer opens its option list, and picking Running adds a
        // second selection, shown as "2 selected".
        App.click(App.withText(profile, "Tennis"));
        App.waitFor(3000, () -> App.withText(activity.getWindow().getDecorView(), "Running") != null);
        tapRow(activity, "Running");
        // Several top_title views may be shown at once, so the option list's back button is found
        // through the title bar that reads "Sports you play".
        for (View title : shown(activity.getWindow().getDecorView(), R.id.top_title)) {
            if ("Sports you play".contentEquals(((TextView) title).getText())) App.click(((View) title.getParent()).findViewById(R.id.home_back_button));
        }
        App.waitFor(3000, () -> App.withText(profile, "2 selected") != null);
        App.click(view(profile, R.id.home_settings));

        // Saving happens asynchronously, so the stored Age is polled until it reads 35.
        assertTrue(App.waitFor(5000, () -> "35".equals(answers(1).getJSONObject(0).getJSONObject("profile_answer").getString("title"))));
        JSONArray sports = answers(2);
        assertEquals(2, sports.length());
        // The two selections come back from StandIn as option ids 1 and 3, in that order.
        assertEquals(1, sports.getJSONObject(0).getJSONObject("profile_answer").getInt("profile_option_id"));
        assertEquals(3, sports.getJSONObject(1).getJSONObject("profile_answer").getInt("profile_option_id"));
    }

    @Test
    public void aRequiredAnswerLeftEmptyWarnsAndIsNotSent() throws Exception {
        MainActivity activity = start("alice", "alice123");
        tapRow(activity, "Profile");
        View profile = waitForProfile(activity, "Alice");
        String saved = answers(1).getJSONObject(0).getJSONObject("profile_answer").getString("title");
        // The server's profile questions carry no "required" flag that the app reads, so the test
        // marks the Age question as required.
        activity.homeMainFragment.pageAdapter.profilePrincipalFragment.profile.questions.get(2).required = true;

        EditText age = field(profile, saved);
        age.requestFocus();
        age.setText("");
        App.click(view(profile, R.id.home_settings));
        // This one-second wait always runs out; it gives any send a chance to happen before the
        // stored answer is checked as unchanged.
        App.waitFor(1000, () -> false);

        TextView title = (TextView) App.withText(profile, "Age");
        // A red Age title marks the empty required answer.
        assertEquals(activity.getResources().getColor(R.color.red), title.getCurrentTextColor());
        // The stored answer is still the value read before the edit, so nothing was sent.
        assertEquals(saved, answers(1).getJSONObject(0).getJSONObject("profile_answer").getString("title"));
    }

    @Test
    public void tappingOnesPictureAndChoosingAPhotoUploadsItAndShowsItInTheHeader() throws Exception {
        MainActivity activity = start("alice", "alice123");
        tapRow(activity, "Profile");
        View profile = waitForProfile(activity, "Alice");

        App.click(view(profile, R.id.profile_img));
        App.click(App.withText(activity.getWindow().getDecorView(), "Choose a photo"));
        // The activity asked for a result, and its intent is reused so that receiveResult reaches
        // the same request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(activity.getCacheDir(), "picked.jpg");
        // Writes a 40x40 image in one colour to the cache directory as the picked photo.
        Files.write(photo.toPath(), jpeg(0xCC3366));
        Gallery.file = photo.getAbsolutePath();
        // Gallery.file is set before the provider is registered, so the app's query gets that
        // path.
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + Gallery.AUTHORITY + "/images/1")));

        // The upload counts as done once the member's thumbnail address ends in /large.jpg; that
        // address must then equal the large asset StandIn reports.
        assertTrue(App.waitFor(10000, () -> MainUserInfo.getInstance().screenThumbAddress.endsWith("/large.jpg")));
        String large = get("users/1.json").getJSONObject("user").getJSONObject("user_asset").getString("large");
        assertEquals(large, MainUserInfo.getInstance().screenThumbAddress);
        ImageView header = (ImageView) view(profile, R.id.profile_img);
        // The header must end up showing the uploaded colour, within showsColour's tolerance.
        assertTrue(App.waitFor(5000, () -> showsColour(header, 0xCC3366)));
    }
}
