/*
 * Copies stubs/data.json to a temporary file, moving the entry that asks the extra question 40
 * days back and from_day from -14 to -60. StandIn is started on that copy. The extra question is
 * then opened from Home's tasks, and Back leads to the calendar. The calendar's title must name
 * the entry's month, not the current one.
 */
package gr.dorrafen.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.testsupport.App;
import gr.dorrafen.testsupport.StandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On an entry of another month: the calendar opened from Home's task names that month above its grid. */
@RunWith(RobolectricTestRunner.class)
public class MonthTitleTest {

    @Test
    public void theCalendarOpenedFromTheTaskNamesTheEntrysMonth() throws Exception {
        // The entry that asks the extra question lies 40 days back, always in another month.
        String data = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8);
        Path older = Files.createTempFile("older-entry", ".json");
        // Both replacements match exact text, spacing and the trailing comma included; text that
        // does not match is left as it is.
        Files.write(older, data.replace("\"from_day\": -14", "\"from_day\": -60").replace("\"day\": -1,", "\"day\": -40,")
                .getBytes(StandardCharsets.UTF_8));
        StandIn.start(older.toString());
        // Login here goes straight through App rather than Diary.signInToDiaries, so Home's tasks
        // are the starting point.
        MainActivity a = App.launch().get();
        assertTrue(App.login(a, "alice", "alice123", "demo"));
        assertTrue(App.waitFor(10000, () -> Diary.shown(a, "Tasks")));
        Diary.tapRow(a, "Tasks");
        Diary.tapRow(a, "Why did you eat so early?");
        assertTrue(App.waitFor(10000, () -> Diary.shown(a, "Toast")));
        // Back from the entry form lands on the calendar; the wait for cell 1 makes sure the grid
        // is built before its title is read.
        Diary.back(a);
        assertTrue(App.waitFor(10000, () -> Diary.cell(a, 1) != null));
        // Diary.MONTH formats a date in the calendar title's format, so the expected title comes
        // from the entry's shifted date.
        assertEquals(Diary.MONTH.format(LocalDate.now().minusDays(40)), Diary.monthTitle(a));
    }
}
