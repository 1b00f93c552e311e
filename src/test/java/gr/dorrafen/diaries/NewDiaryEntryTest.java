/*
 * Builds a new entry for today step by step. A double tap opens the form, and a Save with nothing
 * answered brings the warning and colours the required titles red. Text and number answers are
 * filled in, a pick-one answer shows a hidden question, and a pick-many page with search and Other
 * text is used. The time is set through the picker. While StandIn is held, Save must leave a
 * pending row and day dot. After release, the row must settle and the server's entry must hold
 * each answer.
 */
package gr.dorrafen.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new entry: a double tap on today opens the form; the time picker, text and number
 * answers, pick-one and pick-many through the options page (search, "Other" text), a question shown
 * by an earlier answer; Save warns about a missing required answer, then sends the entry through
 * the outbox and the day shows it, pending first.
 */
@RunWith(RobolectricTestRunner.class)
public class NewDiaryEntryTest {

    @Test
    public void createsAnEntryForTodayAndSendsItThroughTheOutbox() throws Exception {
        MainActivity a = Diary.signInToDiaries();
        Diary.openBreakfastDiary(a);
        int today = LocalDate.now().getDayOfMonth();
        // The true flag is a double tap, which opens a new-entry form instead of listing the day.
        Diary.tapDay(a, today, true);
        assertTrue(App.waitFor(3000, () -> Diary.shown(a, "New diary entry")));
        // This question only shows after the pick-one answer No, which comes later.
        assertFalse(Diary.shown(a, "Where did you eat?"));

        Diary.save(a);
        AlertDialog warning = Diary.dialog();
        assertEquals("Please answer all the required questions. OK", Diary.dialogText(warning));
        App.click(warning.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(a.getResources().getColor(R.color.red), titleColour(a, "What did you eat?"));
        // The coffee question stays blue after the failed save, while the unanswered required one
        // has turned red.
        assertEquals(a.getResources().getColor(R.color.blue), titleColour(a, "How many cups of coffee?"));

        Diary.answer(a, "What did you eat?", "Eggs");
        Diary.answer(a, "How many cups of coffee?", "2");
        // Answering a required question turns its title back to blue.
        assertEquals(a.getResources().getColor(R.color.blue), titleColour(a, "What did you eat?"));

        Diary.choose(a, "Did you eat at home?");
        Diary.tapRow(a, "No");
        Diary.back(a);
        assertEquals("No", Diary.choice(a, "Did you eat at home?"));

        Diary.choose(a, "Where did you eat?");
        // A pick-many page: both In a cafe and Other stay selected.
        Diary.tapRow(a, "In a cafe");
        Diary.tapRow(a, "Other");
        View otherRow = (View) App.withText(Diary.screen(a), "Other").getParent();
        // The Other row's edit field opens a dialog, and its text becomes that option's answer
        // title.
        App.click(Diary.edit(otherRow));
        AlertDialog other = Diary.dialog();
        Diary.edit(other.getWindow().getDecorView()).setText("On the train");
        App.click(other.getButton(DialogInterface.BUTTON_POSITIVE));
        Diary.back(a);
        // With two options picked, the summary shows a count rather than the titles.
        assertEquals("2 selected", Diary.choice(a, "Where did you eat?"));

        Diary.choose(a, "What did you drink?");
        SearchView search = (SearchView) a.findViewById(R.id.main_search_view);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setQuery("juice", false);
        // App.idle lets the search filter run before the rows are read.
        App.idle();
        // The query is juice, yet Other is still listed at the end.
        assertEquals(Arrays.asList("Apple juice", "Orange juice", "Other"), optionRows(a));
        Diary.tapRow(a, "Orange juice");
        Diary.back(a);
        assertEquals("Orange juice", Diary.choice(a, "What did you drink?"));

        ViewGroup questions = (ViewGroup) a.findViewById(R.id.questions_container);
        // The first child of the questions container is the time question; clicking its phrase
        // opens a TimePickerDialog.
        App.click(questions.getChildAt(0).findViewById(R.id.question_phrase));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        App.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // The picked time shows as zero-padded hours and minutes.
        assertEquals("07:30", ((TextView) questions.getChildAt(0).findViewById(R.id.question_phrase)).getText().toString());

        // While held, the saved entry cannot be sent, so the day shows it as pending; finally
        // releases the hold even if an assertion fails.
        Diary.holdStandIn(true);
        try {
            Diary.save(a);
            assertFalse(Diary.shown(a, "New diary entry"));
            List<String> rows = Diary.dayRows(a);
            assertEquals(1, rows.size());
            assertTrue(rows.get(0), rows.get(0).endsWith("pending"));
            // The pending entry's marker in today's cell must be created from dot1.
            View dot = Diary.cell(a, today).findViewById(30000);
            assertEquals(R.drawable.dot1, shadowOf(((ImageView) dot).getDrawable()).getCreatedFromResId());
        } finally {
            Diary.holdStandIn(false);
        }
        // Once sent, the day row loses its pending suffix.
        assertTrue(App.waitFor(10000, () -> Diary.dayRows(a).equals(Arrays.asList("Entry - 07:30 Android"))));

        // The new entry's id is found in calendars/1.json by today's date and the picked time in
        // utctime, then used to fetch that entry.
        Matcher saved = Pattern.compile("\"id\":(\\d+),\"cdate\":\"" + LocalDate.now() + "\",\"utctime\":\"2000-01-01 07:30:00\"")
                .matcher(Diary.server("calendars/1.json"));
        assertTrue(saved.find());
        String entry = Diary.server("calendar_entries/" + saved.group(1) + ".json");
        // Each string pairs an answer title with an option id: picked options carry an empty
        // title, and Other carries its typed text.
        for (String answer : new String[] {"\"title\":\"Eggs\"}", "\"title\":\"2\"}", "\"title\":\"\",\"calendar_option_id\":2}",
                "\"title\":\"\",\"calendar_option_id\":4}", "\"title\":\"On the train\",\"calendar_option_id\":5}",
                "\"title\":\"\",\"calendar_option_id\":17}"}) {
            assertTrue(answer, entry.contains(answer));
        }
    }

    /**
     * Finds the question's title view on screen and returns its current text colour; the question
     * text is the failure message if it is missing.
     */
    private static int titleColour(MainActivity a, String question) {
        TextView title = (TextView) App.withText(Diary.screen(a), question);
        assertNotNull(question, title);
        return title.getCurrentTextColor();
    }

    /** The option titles the shown options page lists. */
    private static List<String> optionRows(MainActivity a) {
        // The options page's list is the first child of table_container; each item is a
        // GeneralQuestion whose title is collected in list order.
        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.table_container)).getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) titles.add(((GeneralQuestion) list.getItemAtPosition(i)).title);
        return titles;
    }
}
