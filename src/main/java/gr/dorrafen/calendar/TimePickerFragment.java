/*
 * Shows a time picker preset from the owning diary entry fragment's temporary time, and hands the
 * chosen hour and minute back to that fragment's onTimeSet. diaryEntryFragment must be assigned
 * before the dialog is created.
 */
package gr.dorrafen.calendar;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import gr.dorrafen.ui.generic.Globals;

import java.util.Date;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

	public DiaryEntryFragment diaryEntryFragment;
	public Date time; 
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the entry's temporary time as the default values for the picker
    	time = diaryEntryFragment.entry.timeTemp;
    	
        // Hour and minute are read by formatting the Date with the shared Globals formatters and
        // parsing the text back to int. The picker follows the device's 12/24-hour setting.
        final int hour = Integer.parseInt(Globals.hoursonlyf.format(time));
        final int minute = Integer.parseInt(Globals.minutesonyf.format(time));

        // Create a new instance of TimePickerDialog and return it

        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	diaryEntryFragment.onTimeSet(view, hourOfDay, minute);
    }
}
