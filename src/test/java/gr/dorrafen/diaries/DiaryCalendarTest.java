/*
 * Signs in, opens the Breakfast diary and pages through months with Diary.show to check the month
 * grid against the diary's data, all relative to today. Yesterday's cell must carry a dot1 image
 * and a visible date_triangle, and tapping it lists one entry; today has neither. A grey
 * background marks days outside the diary's span, a later month is checked for a sixth row, and a
 * double tap on tomorrow must not open a new entry.
 */
package gr.dorrafen.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import gr.dorrafen.calendar.CellView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.main.MainActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The month: dots for a day's entries and a mark for an extra question, greyed days outside
 * the diary's dates, previous and next month (every day of a month shown), a tapped day's entries
 * with their times, and no new entry for a day to come.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryCalendarTest {

    @Test
    public void showsTheMonthWithItsEntriesAndTheDiarysDates() {
        MainActivity a = Diary.signInToDiaries();
        Diary.openBreakfastDiary(a);
        LocalDate today = LocalDate.now();
        LocalDate yesterday = today.minusDays(1);   // the stand-in's entry, at 06:45, with an open extra question
        assertEquals(Diary.MONTH.format(today), Diary.monthTitle(a));

        Diary.show(a, yesterday);
        CellView day = Diary.cell(a, yesterday.getDayOfMonth());
        // The dot is looked up by the fixed id 30000, and shadowOf tells which drawable resource
        // it was created from.
        ImageView dot = (ImageView) day.findViewById(30000);
        assertEquals(R.drawable.dot1, shadowOf(dot.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, day.findViewById(R.id.date_triangle).getVisibility());
        Diary.tapDay(a, yesterday.getDayOfMonth(), false);
        // The one row carries no " pending" suffix, so the entry shows as settled.
        assertEquals(Arrays.asList("Entry - 06:45 Android"), Diary.dayRows(a));

        Diary.show(a, today);
        assertEquals(null, Diary.cell(a, today.getDayOfMonth()).findViewById(30000));
        Diary.tapDay(a, today.getDayOfMonth(), false);
        assertEquals(Collections.emptyList(), Diary.dayRows(a));

        // the diary runs from 14 days ago to 30 days ahead (stubs/data.json)
        assertGreyed(a, today.minusDays(15), true);
        assertGreyed(a, today.minusDays(14), false);
        assertGreyed(a, today.plusDays(30), false);
        assertGreyed(a, today.plusDays(31), true);

        // a month that starts on a Sunday needs six rows to show its last day
        YearMonth sundayFirst = YearMonth.from(today);
        // Walks forward from this month to the first month that starts on a Sunday and has at
        // least 30 days; the assert then finds its last day in the grid.
        while (sundayFirst.atDay(1).getDayOfWeek() != DayOfWeek.SUNDAY || sundayFirst.lengthOfMonth() < 30) {
            sundayFirst = sundayFirst.plusMonths(1);
        }
        Diary.show(a, sundayFirst.atEndOfMonth());
        assertNotNull(Diary.cell(a, sundayFirst.lengthOfMonth()));

        // a day to come takes no new entry, not even by a double tap
        Diary.show(a, today.plusDays(1));
        Diary.tapDay(a, today.plusDays(1).getDayOfMonth(), true);
        assertFalse(Diary.shown(a, "New diary entry"));
    }

    /**
     * A day counts as greyed exactly when its background was created from calendar_cell_x; the
     * caller tests each edge of the diary's span from both sides, one day apart.
     */
    private static void assertGreyed(MainActivity a, LocalDate date, boolean greyed) {
        Diary.show(a, date);
        CellView day = Diary.cell(a, date.getDayOfMonth());
        int background = shadowOf(day.getBackground()).getCreatedFromResId();
        assertEquals(date.toString(), greyed, background == R.drawable.calendar_cell_x);
    }
}
