/*
 * Starts on Home's task list, where an extra question attached to an existing entry opens that
 * entry's edit form in Diaries. Save is pressed twice. The first press, with the question
 * unanswered, must bring the required-answer warning. The second, with an answer, must close the
 * form and put the answer into the server's calendar_entries/1.json. Home's tasks must then drop
 * the question while still listing other tasks.
 */
package gr.dorrafen.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An extra question sent to Home as a task opens its entry in Diaries, and the answer is saved. */
@RunWith(RobolectricTestRunner.class)
public class ExtraQuestionTest {

    private static final String QUESTION = "Why did you eat so early?";

    @Test
    public void theTaskOpensTheEntryWithTheExtraQuestionAndTheAnswerIsSaved() throws Exception {
        MainActivity a = Diary.signInToDiaries();
        App.click(a.findViewById(R.id.button_home));
        assertTrue(App.waitFor(10000, () -> Diary.shown(a, "Tasks")));
        Diary.tapRow(a, "Tasks");
        Diary.tapRow(a, QUESTION);
        // The form and the question are checked only once the text Toast has appeared.
        assertTrue(App.waitFor(10000, () -> Diary.shown(a, "Toast")));
        assertTrue(Diary.shown(a, "Edit diary entry"));
        assertTrue(Diary.shown(a, QUESTION));

        // the extra question is required
        App.click(a.diariesMainFragment.pageAdapter.diaryEntryFragment.saveButton);
        AlertDialog warning = Diary.dialog();
        assertEquals("Please answer all the required questions. OK", Diary.dialogText(warning));
        // OK only closes the warning; the form stays open for the answer.
        App.click(warning.getButton(DialogInterface.BUTTON_POSITIVE));

        Diary.answer(a, QUESTION, "I had an early train");
        App.click(a.diariesMainFragment.pageAdapter.diaryEntryFragment.saveButton);
        assertFalse(Diary.shown(a, "Edit diary entry"));
        assertTrue(App.waitFor(10000, () -> Diary.server("calendar_entries/1.json").contains(
                "\"body\":\"I had an early train\"")));

        // Home's tasks no longer offer the answered question
        App.click(a.findViewById(R.id.button_home));
        assertTrue(App.waitFor(10000, () -> Diary.shown(a, "Tasks")));
        Diary.tapRow(a, "Tasks");
        // Shopping lab being listed proves the list has loaded, so the question's absence means
        // something.
        assertTrue(App.waitFor(10000, () -> Diary.listed(a, "Shopping lab") && !Diary.listed(a, QUESTION)));
    }
}
