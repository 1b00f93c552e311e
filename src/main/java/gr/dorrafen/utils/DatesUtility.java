/*
 * Converts instants between device-local and UTC using the default zone's raw offset, formats
 * dates as yyyy-MM-dd, turns an elapsed interval into a localized "time ago" phrase, and parses a
 * signed hour displacement. The offset is read once, when the class loads, and none of the
 * conversions apply daylight saving.
 */
package gr.dorrafen.utils;

import android.content.Context;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatesUtility {
    
	static public ArrayList<String> nameOfEvent = new ArrayList<String>();
    static public ArrayList<String> startDates = new ArrayList<String>();
    static public ArrayList<String> endDates = new ArrayList<String>();
    static public ArrayList<String> descriptions = new ArrayList<String>();
    static public TimeZone utc, ltc;
    static private int delta;
    static private StringBuilder response;
    static private long dT, utcOffset;
	
    /**
     * Calendar units are approximated: a month is 30 days, and a year is 12 such months, or 360
     * days.
     */
    public static final long sec = 1000, minute = 60 * sec, hour = 60 * minute, day = 24 * hour, month = 30 * day, year = 12*month;
    
	static {
		utcOffset = 0;
		utc = TimeZone.getTimeZone("UTC");
		ltc = TimeZone.getDefault();
		utcOffset = ltc.getRawOffset();
		if (TimeZone.getDefault().inDaylightTime(new Date())){}
	}
	
	/**
	 * Returns the static nameOfEvent list itself; the context is not read.
	 */
	public static ArrayList<String> readCalendarEvent(Context context) {
        return nameOfEvent;
    }
	
	public static String getDate(long milliSeconds) {
 		// Create a DateFormatter object for displaying date in specified format.
 		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
 		// Create a calendar object that will convert the date and time value in milliseconds to date. 
 		Calendar calendar = Calendar.getInstance();
 		calendar.setTimeInMillis(milliSeconds);
 		return formatter.format(calendar.getTime());
 	}
	
	public static String getVerboseDifference(Date startDate, Date endDate) {
		//milliseconds
													
		response = new StringBuilder();
		
		String toAppend;
		dT = endDate.getTime() - startDate.getTime();
		
		// Example: 150,000 ms is under an hour, so delta is 2 and the plural minutes string is
		// used. An end before the start gives a negative dT, which lands in this first branch.
		if(dT < minute) {
			response.append(Globals.context.getString(R.string.less_than_minute));
		}
		else if(dT < hour) {
			delta = (int)(dT / minute);
			
			if(delta == 1) {
				toAppend = Globals.context.getString(R.string.minute_ago);
			} else {
				toAppend = Globals.context.getString(R.string.minutes_ago);
			}
			
			
			// A localized string may mark the number's position with an underscore; without one,
			// the number is put in front, followed by a space.
			if(toAppend.indexOf("_")<0) {
				response.append(delta);
				response.append(" ");
				response.append(toAppend);
			}
			else {
				toAppend = toAppend.replaceFirst("_", ""+delta);
				response.append(toAppend);
			}

		}
		else if(dT < day) {
			delta = (int)(dT / hour);
			
			if(delta == 1) {
				toAppend = Globals.context.getString(R.string.hour_ago);
			} else {
				toAppend = Globals.context.getString(R.string.hours_ago);
			}
			
			if(toAppend.indexOf("_")<0) {
				response.append(delta);
				response.append(" ");
				response.append(toAppend);
			}
			else {
				toAppend = toAppend.replaceFirst("_", ""+delta);
				response.append(toAppend);
			}

		}
		else if(dT < month) {
			delta = (int)(dT / day);
			
			if(delta == 1) {
				toAppend = Globals.context.getString(R.string.day_ago);
			} else {
				toAppend = Globals.context.getString(R.string.days_ago);
			}
			
			if(toAppend.indexOf("_")<0) {
				response.append(delta);
				response.append(" ");
				response.append(toAppend);
			}
			else {
				toAppend = toAppend.replaceFirst("_", ""+delta);
				response.append(toAppend);
			}

		}
		else {
			// Intervals of 30 days or more are counted in 30-day months, so 400 days gives 13.
			delta = (int)(dT / month);
			if(delta == 1) {
				toAppend = Globals.context.getString(R.string.month_ago);
			} else {
				toAppend = Globals.context.getString(R.string.months_ago);
			}
			
			if(toAppend.indexOf("_")<0) {
				response.append(delta);
				response.append(" ");
				response.append(toAppend);
			}
			else {
				toAppend = toAppend.replaceFirst("_", ""+delta);
				response.append(toAppend);
			}

		}
		return response.toString();
	}
	
	public static Date getUTCDate() {
        // Subtracting the raw offset shifts the instant so that, formatted in the default zone, it
        // shows the current UTC wall-clock time.
        return new Date(System.currentTimeMillis() - utcOffset);
    }
	
	public static Date getUTCDate(Date date) {
		long l;
		if (date != null) {
			l = date.getTime();
		}
		else {
			l = System.currentTimeMillis();
		}
        return new Date(l - utcOffset);
    }
	
	public static Date getLocalDateFromAdjustedUTC(Date utcdate, int adjustUtcOffset) {
	
		long l;
		if (utcdate != null) {
			l = utcdate.getTime();
		}
		else
		{
			l = System.currentTimeMillis();
		}
		// adjustUtcOffset is in hours. Because of parseInteger's sign convention, "+3" arrives
		// here as -3 and moves the time back three hours before the raw offset is added.
		l += adjustUtcOffset * hour;
		return new Date(utcOffset + l);
	}

	public static Date getLocalDateFromUTC(Date utcDate) {
		
		if (utcDate == null) {
			return new Date();
		}
		else
		{
			long l = utcDate.getTime();
			return new Date(utcOffset + l);
		}
	}
	
	/**
	 * Expects a sign followed by digits, and inverts it: "+3" gives -3 and "-2" gives 2. A
	 * non-numeric remainder gives 0. The first character is skipped whatever it is, so the string
	 * must have at least one character.
	 */
	public static int parseInteger(String displacementHours) {
		int hours;
		try {
			hours = Integer.parseInt(displacementHours.substring(1));
			if (Character.valueOf(displacementHours.charAt(0)).compareTo(Character.valueOf('+')) == 0) {
				hours = -hours;
			}
		}
		catch (NumberFormatException e) {
			hours = 0;
		}
		return hours;
	}
    
}
