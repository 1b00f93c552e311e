/*
 * Drives one stored Breakfast diary entry through its edit form, in phases that share one
 * activity. Each phase starts with open(), which waits until the server's answers have replaced
 * the kept copy. The phases check Back with no changes, Back with changes and the discard dialog,
 * a question shown and hidden again by a pick-one answer, Save, and the JSON the server received.
 * The last phase restarts StandIn on a modified data file that gives the entry two extra
 * questions, then reopens the entry to find them.
 */
package gr.dorrafen.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An existing entry: tapping it loads its answers; Back with unsaved changes asks before
 * discarding; Save sends the changes, and an answer to a question hidden again is dropped; extra
 * questions the server added since the entry was last opened show on it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditDiaryEntryTest {

    /**
     * open() waits for the answer Cereal, so this label must be the entry whose stored answer is
     * Cereal.
     */
    private static final String ENTRY = "Entry - 07:10";   // stubs/data.json: three days ago, "Cereal", 1 cup, at home

    @Test
    public void editsAnEntryAndAsksBeforeDiscardingChanges() throws Exception {
        MainActivity a = Diary.signInToDiaries();
        Diary.openBreakfastDiary(a);
        // Three days back may lie in the previous month, so the calendar is moved to that day
        // before its cell is tapped.
        LocalDate day = LocalDate.now().minusDays(3);
        Diary.show(a, day);
        // The false flag is a single tap, which lists the day's entries; NewDiaryEntryTest passes
        // true to open a new form.
        Diary.tapDay(a, day.getDayOfMonth(), false);

        open(a);
        assertEquals("Yes", Diary.choice(a, "Did you eat at home?"));
        assertFalse(Diary.shown(a, "Where did you eat?"));
        Diary.back(a);   // nothing changed: no question asked
        // With no dialog, the only effect of Back is closing the form.
        assertNull(Diary.dialog());
        assertFalse(Diary.shown(a, "Edit diary entry"));

        open(a);
        Diary.answer(a, "What did you eat?", "Porridge");
        Diary.back(a);

        // dialogText joins the message and the button labels, so this string checks the wording
        // and both buttons together.
        AlertDialog discard = Diary.dialog();
        assertEquals("Discard your changes? Cancel OK", Diary.dialogText(discard));
        // OK discards: the form closes and Porridge is never sent.
        App.click(discard.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(Diary.shown(a, "Edit diary entry"));

        open(a);
        Diary.answer(a, "What did you eat?", "Pancakes");
        // No shows "Where did you eat?" and At work answers it; switching back to Yes hides it
        // again while that answer is still held.
        Diary.choose(a, "Did you eat at home?");
        Diary.tapRow(a, "No");
        Diary.back(a);
        Diary.choose(a, "Where did you eat?");
        Diary.tapRow(a, "At work");
        Diary.back(a);
        Diary.choose(a, "Did you eat at home?");
        Diary.tapRow(a, "Yes");
        Diary.back(a);
        assertFalse(Diary.shown(a, "Where did you eat?"));
        Diary.back(a);
        discard = Diary.dialog();
        // Cancel keeps the form open with its unsaved edits, so Pancakes is still shown.
        App.click(discard.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(Diary.shown(a, "Pancakes"));

        Diary.save(a);
        assertFalse(Diary.shown(a, "Edit diary entry"));
        // Sending is asynchronous, so the wait polls the server's copy of entry 2 until the new
        // text answer arrives.
        assertTrue(App.waitFor(10000, () -> Diary.server("calendar_entries/2.json").contains("\"title\":\"Pancakes\"}")));
        String entry = Diary.server("calendar_entries/2.json");
        // Answers left untouched go with the save as well.
        assertTrue(entry.contains("\"title\":\"1\"}"));
        assertTrue(entry.contains("\"title\":\"\",\"calendar_option_id\":1}"));
        // "At work" was picked while the question showed, then hidden again by "Yes"
        assertFalse(entry.contains("\"calendar_option_id\":3}"));

        // the server now asks two extra questions about the entry, which the copy kept here lacks
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()), StandardCharsets.UTF_8));
        // Two questions, ids 2 and 3, are added to the second element of calendar_entries.
        data.getJSONArray("calendar_entries").getJSONObject(1).put("extra_questions", new JSONArray()
                .put(new JSONObject().put("id", 2).put("body", "Who made it?"))
                .put(new JSONObject().put("id", 3).put("body", "Was it warm?")));
        File changed = File.createTempFile("diary-data", ".json");
        // The temporary file is deleted when the JVM exits.
        changed.deleteOnExit();
        Files.write(changed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // StandIn is stopped first, then restarted on the changed file, so the next fetch returns
        // the extra questions.
        StandIn.stop();
        StandIn.start(changed.getPath());
        open(a);
        assertTrue(Diary.shown(a, "Who made it?") && Diary.shown(a, "Was it warm?"));
    }

    /**
     * Taps the entry in the day's list and waits for its answers from the server (a copy kept from
     * an earlier opening shows first, and the server's answers then replace what is on the form).
     */
    private static void open(MainActivity a) {
        Diary.tapRow(a, ENTRY);
        // A null entryToRetrieve marks the fetch as finished; the texts alone would already match
        // the kept copy shown first.
        assertTrue(App.waitFor(10000, () -> Diary.shown(a, "Edit diary entry") && Diary.shown(a, "Cereal")
                && a.diariesMainFragment.diaryInfo.diaryManager.entryToRetrieve == null));
    }
}
