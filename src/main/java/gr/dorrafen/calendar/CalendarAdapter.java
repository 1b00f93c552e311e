/*
 * Supplies the cells of a month calendar grid laid out in whole Monday-first weeks, including days
 * that spill in from the previous and next months. refreshDays builds three lists in parallel, one
 * entry per cell (date string, Date and GregorianCalendar), starting from the static month, which
 * is kept on its first day at midnight. It then counts diary entries per cell into parallel
 * arrays. getView draws each CellView from those lists and highlights the selected date.
 * setSelected, onClick and refreshCalendar move month by one month and rebuild everything.
 * daysString and month are static, so every adapter shares them, and constructing one resets them.
 */
package gr.dorrafen.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.ui.generic.Globals;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Shared by all instances, and cleared by each constructor and by refreshDays.
     */
    public static List<String> daysString = new ArrayList<String>();
    /**
     * The month shown; the constructor pins it to day 1 at 00:00:00.000, which keeps later month
     * arithmetic from rolling over.
     */
    public static Calendar month;
    public List<Date> dates = new ArrayList<Date>();
    public List<GregorianCalendar> calendarDates = new ArrayList<>();
    public Date selectedDate;
    public GregorianCalendar pmonth; // calendar instance for previous month
    /**
     * calendar instance for previous month for getting complete view
     */
    public GregorianCalendar pmonthmaxset;
    public Date previousDate;
    public GregorianCalendar selectedCalendarDate;
    public List<DiaryEntryInfo> entries;
    public DiaryInfo infoToShow;
    /**
     * Parallel to dates: the entry count and extra-question flag of each cell.
     */
    int[] arrEntriesCount;
    Boolean[] arrHasExtraQuestion;
    private CellView cellView;
    private Context mContext;
    private ArrayList<String> items;
    /**
     * Cell currently drawn as selected, so its normal background can be restored later.
     */
    private CellView previousView;
    private Date dateInPosition;
    private String dayInPosition;
    private CalendarFragment containerFragment;
    private String selectedDateString;
    int maxP;
    int calMaxP;
    int lastWeekDay;
    int leftDays;
    int mnthlength;
    String itemvalue, curentDateString;
    int firstDay;
    int maxWeeknumber;

    public CalendarAdapter(Context c, GregorianCalendar monthCalendar, DiaryInfo infoToShow,
                           List<DiaryEntryInfo> entries, CalendarFragment containerFragment) {
        Globals.debug("CalendarAdapter constructor:" + this.toString());
        this.entries = entries;
        this.infoToShow = infoToShow;
        this.containerFragment = containerFragment;
        daysString.clear();
        dates.clear();
        calendarDates.clear();
        Locale.setDefault(Globals.locale);
        month = monthCalendar;
        // The date passed in, before month is moved to day 1, becomes both today's date string and
        // the first selection.
        selectedCalendarDate = (GregorianCalendar) monthCalendar.clone();
        mContext = c;
        /**
         * setting date to first date of month
         */
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);

        this.items = new ArrayList<String>();
        curentDateString = Globals.datef.format(selectedCalendarDate.getTime());
        selectedDateString = curentDateString;
        refreshDays();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reconfigured completely below, because any earlier highlight is
        // simply overwritten.
        cellView = (CellView) convertView;
        if (cellView == null) {
            cellView = new CellView(mContext, containerFragment);
        }
        if (position == 0)
            Globals.debug("CalendarAdapter getView position 0 view:" + cellView.toString());
        cellView.diaryInfo = infoToShow;
        cellView.firstDay = firstDay;
        cellView.setupCell(position, calendarDates.get(position));
        cellView.updateEntriesCountAndHasExtraQuestion(arrEntriesCount[position],
                arrHasExtraQuestion[position]);
        dayInPosition = daysString.get(position);
        try {
            // The cell's date is parsed back from its string form, which is also what getItem
            // returns.
            dateInPosition = Globals.datef.parse(dayInPosition);
            cellView.setCellsBackground(dateInPosition);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A cell is highlighted when it is the initial date and the selection has not moved, or
        // when it is the selected date. Cells from neighbouring months only get the background,
        // because setSelected would switch the month.
        if (dayInPosition.equals(curentDateString) &&
                selectedDateString.equalsIgnoreCase(curentDateString)) {
            if (cellView.isFromNextMonth || cellView.isFromPreviousMonth) {
                previousView = cellView;
                cellView.setBackgroundResource(R.drawable.calendar_cel_selectl);
            } else {
                setSelected(cellView, dateInPosition);
            }
        }
        if (dayInPosition.equals(selectedDateString)) {
            if (cellView.isFromNextMonth || cellView.isFromPreviousMonth) {
                previousView = cellView;
                cellView.setBackgroundResource(R.drawable.calendar_cel_selectl);
            } else {
                setSelected(cellView, dateInPosition);
            }
        }
        return cellView;
    }

    public View setSelected(View view, Date cellsDate) {
        CellView newSelectedCell = (CellView) view;
        // Disabled cells cannot be selected and change nothing.
        if (!newSelectedCell.isEnabled) return newSelectedCell;
        if (previousView != null)
            previousView.setCellsBackground(previousDate);
        previousView = newSelectedCell;
        previousDate = cellsDate;
        selectedDate = previousDate;
        selectedDateString = Globals.datef.format(selectedDate);
        newSelectedCell.setBackgroundResource(R.drawable.calendar_cel_selectl);
        // Selecting a day from the next or previous month moves to that month and rebuilds the
        // grid.
        if (previousView.isFromNextMonth) {
            setNextMonth();
            refreshCalendar();
        }
        if (previousView.isFromPreviousMonth) {
            setPreviousMonth();
            refreshCalendar();
        }
        // Adding a new entry is allowed only for dates that are not after the current moment.
        if (newSelectedCell.getMyDate().after(new Date())) {
            containerFragment.toggleButtonAddNew(false);
        } else {
            containerFragment.toggleButtonAddNew(true);
        }
        return newSelectedCell;
    }

    public void refreshDays() {
        // clear items
        items.clear();
        daysString.clear();
        dates.clear();
        calendarDates.clear();

        Locale.setDefault(Locale.UK);
        pmonth = (GregorianCalendar) month.clone();
        // month start day. ie; sun, mon, etc
        firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);
        // finding number of Monday-first weeks in current month.
        maxWeeknumber = ((firstDay + 5) % 7 + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        // allocating maximum row number for the gridview.
        mnthlength = maxWeeknumber * 7;
        maxP = getMaxP(); // previous month maximum day 31,30....
        calMaxP = maxP - (firstDay - 1);// calendar offday starting 24,25 ...
        pmonthmaxset = (GregorianCalendar) pmonth.clone();
        // Starting day: maxP - firstDay + 3 in the previous month. With a 31-day previous month
        // and a Wednesday 1st, that is 28+1 then +1, so the 30th, the Monday of that week.
        pmonthmaxset.set(Calendar.DAY_OF_MONTH, calMaxP + 1);
        pmonthmaxset.add(Calendar.DAY_OF_MONTH, 1);
        /**
         * Calendar instance for getting a complete gridview including the three
         * month's (previous,current,next) dates.
         */
        firstDay -= 1;
        // If the 1st is a Sunday, the day computed above rolls over leniently to the 2nd, a
        // Monday; going back 7 days gives the Monday six days before the 1st.
        if (firstDay == 0) {
            pmonthmaxset.add(Calendar.DAY_OF_MONTH, -7);
            firstDay = 6;
        }
        // Every cell starts at midnight, as month does, so each cell's Date matches only entries
        // dated at exactly that midnight.
        for (int n = 1; n < mnthlength + 1; n++) {
            Date dt = pmonthmaxset.getTime();
            dates.add(dt);
            calendarDates.add((GregorianCalendar) pmonthmaxset.clone());
            itemvalue = Globals.datef.format(dt);
            daysString.add(itemvalue);
            pmonthmaxset.add(Calendar.DATE, 1);
        }
        updateEntriesCountAndHasExtraQuestionsArray();
    }

    private void updateEntriesCountAndHasExtraQuestionsArray() {
        int datesLength = dates.size();
        arrEntriesCount = new int[datesLength];
        arrHasExtraQuestion = new Boolean[datesLength];
        int i = 0;
        for (i = 0; i < datesLength; i++) {
            arrEntriesCount[i] = 0;
            arrHasExtraQuestion[i] = false;
        }
        // Entries outside the first and last cell are skipped; any other entry is counted on the
        // one cell whose date is exactly equal to it.
        Date dateFrom = dates.get(0);
        Date dateTo = dates.get(datesLength - 1);
        for (DiaryEntryInfo info : entries) {
            if (info.date.compareTo(dateFrom) >= 0 && info.date.compareTo(dateTo) <= 0) {
                i = 0;
                for (Date dt : dates) {
                    if (info.date.compareTo(dt) == 0) {
                        arrEntriesCount[i]++;
                        if (info.hasExtraQuestion) arrHasExtraQuestion[i] = true;
                        break;
                    }
                    i++;
                }
            }
        }
    }

    private int getMaxP() {
        int maxP;
        int monthInt = month.get(Calendar.MONTH);
        // In January the previous month is December of the prior year. Because pmonth is on day 1,
        // moving it back one month never overflows.
        if (monthInt == month.getActualMinimum(Calendar.MONTH)) {
            pmonth.set((month.get(Calendar.YEAR) - 1),
                    month.getActualMaximum(Calendar.MONTH), 1);
        } else {
            pmonth.set(Calendar.MONTH, monthInt - 1);
        }
        maxP = pmonth.getActualMaximum(Calendar.DATE);

        return maxP;
    }

    public void setItems(ArrayList<String> items) {
        for (int i = 0; i != items.size(); i++) {
            // Single-character items get a leading zero, so "7" becomes "07".
            if (items.get(i).length() == 1) {
                items.set(i, "0" + items.get(i));
            }
        }
        this.items = items;
    }

    public int getCount() {
        return daysString.size();
    }

    public Object getItem(int position) {
        return daysString.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    protected void setNextMonth() {
        int monthInt = month.get(Calendar.MONTH);
        // In December the next month is January of the following year, on day 1.
        if (monthInt == month.getActualMaximum(Calendar.MONTH)) {
            month.set((month.get(Calendar.YEAR) + 1),
                    month.getActualMinimum(Calendar.MONTH), 1);
        } else {
            month.set(Calendar.MONTH, monthInt + 1);
        }

    }

    protected void setPreviousMonth() {
        int monthInt = month.get(Calendar.MONTH);
        int actualMin = month.getActualMinimum(Calendar.MONTH);
        if (monthInt == actualMin) {
            month.set((month.get(Calendar.YEAR) - 1),
                    month.getActualMaximum(Calendar.MONTH), 1);
        } else {
            month.set(Calendar.MONTH, month.get(Calendar.MONTH) - 1);
        }

    }

    /**
     * Updates the shared title in CalendarFragment before rebuilding the cells; the entry counts
     * are then recomputed a second time in notifyDataSetChanged.
     */
    public void refreshCalendar() {
        CalendarFragment.title.setText(CalendarFragment.sdf.format(month.getTime()));
        refreshDays();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        Globals.debug("CalendarAdapter notifyDataSetChanged:" + this.toString());
        updateEntriesCountAndHasExtraQuestionsArray();
        super.notifyDataSetChanged();
    }

    public void onClick(View v) {
        // Any view other than R.id.next moves back one month.
        if (v.getId() == R.id.next) {
            setNextMonth();
        } else {
            setPreviousMonth();
        }
        refreshCalendar();
    }
}
