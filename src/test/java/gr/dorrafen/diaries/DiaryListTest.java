/*
 * Signs in to the Diaries tab and checks that the diary list shows. It then takes a diary that
 * needs acceptance through its description page twice. The first time, Back returns to the list.
 * The second time, Enter accepts the diary and opens its calendar at the current month. Finally
 * the server's calendars.json must record the diary as accepted.
 */
package gr.dorrafen.diaries;

import static org.junit.Assert.assertTrue;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list: the Diaries tab lists the diaries; one needing acceptance goes through its description page. */
@RunWith(RobolectricTestRunner.class)
public class DiaryListTest {

    @Test
    public void listsTheDiariesAndOpensAGatedOneThroughItsDescriptionPage() throws Exception {
        MainActivity a = Diary.signInToDiaries();
        assertTrue(Diary.shown(a, "One entry per breakfast"));
        assertTrue(Diary.shown(a, "Sleep diary"));

        Diary.tapRow(a, "Sleep diary");
        // The description page is recognised by its Enter button, which stays hidden while the
        // list is shown.
        assertTrue(App.waitFor(5000, () -> Diary.shown(a, "Enter")));
        // the Back key leaves the description page for the list
        a.onBackPressed();
        assertTrue(App.waitFor(3000, () -> !Diary.shown(a, "Enter")));
        // Another diary's row being visible proves the list itself is back, not just that Enter
        // went away.
        assertTrue(Diary.shown(a, "Breakfast diary"));

        Diary.tapRow(a, "Sleep diary");
        assertTrue(App.waitFor(5000, () -> Diary.shown(a, "Enter")));
        App.click(App.withText(Diary.screen(a), "Enter"));
        // The full month name and year are formatted in UK English to match the calendar's title
        // text.
        String month = new SimpleDateFormat("MMMM yyyy", Locale.UK).format(new Date());
        // Enter accepts the diary and opens its month
        assertTrue(App.waitFor(10000, () -> Diary.shown(a, month) && Diary.cell(a, 1) != null));
        // The exact JSON slice pins the accepted flag together with the title, description, body
        // and asset stored beside it.
        assertTrue(Diary.server("calendars.json").contains("\"title\":\"Sleep diary\",\"description\":\"Press Enter to start\","
                + "\"body\":\"<p>Tell us how you slept.</p>\",\"asset\":null,\"accepted\":true"));
    }
}
