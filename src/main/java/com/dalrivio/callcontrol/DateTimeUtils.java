package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Static date helpers, plus a single instance holding the localized call-log labels.
 */
public class DateTimeUtils extends DateUtils {

	/** The number of seconds per day */
	private static final int SECONDS_PER_DAY = 60 * 60 * 24;
	/** The number of milliseconds in a day */
	public static final long millisInADay = 24L * 60L * 60L * 1000L;
	public static String[] weekdays = new DateFormatSymbols().getWeekdays();
	
	private static DateTimeUtils instance;
	private static Context mCtx;
	private static String mTimestampLabelYesterday;
	private static String mTimestampLabelToday;
	private static String mTimestampLabelJustNow;
	private static String mTimestampLabelMinutesAgo;
	private static String mTimestampLabelHoursAgo;
	private static String mTimestampLabelHourAgo;
	
	/**
	 * Labels are loaded only on the first call. Later calls only replace the context used for
	 * formatting.
	 */
	public static DateTimeUtils getInstance(Context ctx) {
		mCtx = ctx;
		if (null == instance ) {
			instance = new DateTimeUtils();
			Resources res = ctx.getResources();
			mTimestampLabelYesterday = res.getString(R.string.calllog_timestamp_yesterday);
			mTimestampLabelToday = res.getString(R.string.calllog_timestamp_today);
			mTimestampLabelJustNow = res.getString(R.string.calllog_timestamp_just_now);
			mTimestampLabelMinutesAgo = res.getString(R.string.calllog_timestamp_minutes_ago);
			mTimestampLabelHoursAgo = res.getString(R.string.calllog_timestamp_hours_ago);
			mTimestampLabelHourAgo = res.getString(R.string.calllog_timestamp_hour_ago);
		}
		return instance;
	}
	public String calculateCallDurationFrom(long callstartMillis) {
		// abs counts a start time in the future the same as one in the past.
		long millis=Math.abs(callstartMillis-new Date().getTime());
		return formatCallDuration(millis);
	}
	
	/**
	 * Days are shown with the duration_day suffix. Minutes are dropped once there is a day, and
	 * hours once there are two. For example, 65000 ms gives "01:05", 3725000 gives "01:02:05", and
	 * 90061000 gives "1" + day + ", 01:01".
	 */
	public String formatCallDuration(long millis) {
		
		String hms="";
		
		long seconds = millis / 1000;
	    
	    long minutes = seconds / 60;
	    seconds=seconds % 60;
	    
	    long hours=minutes/60;
	    minutes=minutes % 60;
	    
	    long days = hours / 24;
	    hours=hours % 24;
	    
	    if (days > 0) {
	    	hms = days+ mCtx.getResources().getString(R.string.duration_day);
	    }
	    if ((hours > 0) && (days < 2)) {
	    	if ( hms.length() > 0)
	    		hms = hms + ", ";
		    hms = hms + String.format("%02d", hours);
	    }
	    if (days == 0) {
	    	if (hms.length()>0)
    			hms=hms+":";
	    	hms =hms + String.format("%02d", minutes);
	    }
	    
    	if (hms.length()>0)
	    	hms=hms+":";
	    hms=hms+String.format("%02d", seconds);

	    return hms;
		
	}
	
	
	public static boolean isYesterday(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);

        Calendar yesterDay = Calendar.getInstance();
        yesterDay.add(Calendar.DATE, -1);
        
        return yesterDay.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && yesterDay.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
    }
	    
	public String getTimeDiffString(long timeInMillis) {
		
		String timeDiffString;
		Calendar now = Calendar.getInstance();
		Calendar calllogTime = Calendar.getInstance();
		calllogTime.setTimeInMillis(timeInMillis);
		long millisDiff = now.getTimeInMillis() - calllogTime.getTimeInMillis();
		// Integer division truncates, and minutesDiff is what remains after whole hours. For
		// example, 95 minutes gives 1 hour and 35 minutes.
		long hoursDiff = millisDiff/(1000*60*60);
		long minutesDiff = millisDiff/(1000*60) - (hoursDiff*60);
	    
		
		boolean isToday = isToday(timeInMillis);
	    boolean isYesterday = isYesterday(timeInMillis);
	    
        // Under 12 hours the text is relative; from 12 hours on it is a numeric date and time. A
        // future time truncates to hoursDiff 0 and a negative minutesDiff, so it shows "just now".
        if (hoursDiff > 0 && hoursDiff < 12) {
        	if (hoursDiff == 1) {
        		// The labels are format strings that take the count.
        		timeDiffString = String.format(mTimestampLabelHourAgo, hoursDiff);
        	}
        	else {
        		timeDiffString = String.format(mTimestampLabelHoursAgo, hoursDiff);
        	}
        }
        else if (hoursDiff <= 0) {
        	if (minutesDiff >0) {
        		timeDiffString = String.format(mTimestampLabelMinutesAgo, minutesDiff);
        	}
        	else {
        		timeDiffString = mTimestampLabelJustNow;
        	}
        } else { 
        	int flags = FORMAT_NUMERIC_DATE | FORMAT_SHOW_DATE | FORMAT_SHOW_TIME;
        	timeDiffString = formatDateTime(mCtx, timeInMillis, flags);
        }
		return timeDiffString;
	}
	
	/**
	 * Return the number of days between the two dates. The time
	 * part of the days is ignored in this calculation, so 2007-01-01 13:00
	 * and 2007-01-02 05:00 will return 1 day.
	 * 
	 * <p>Implementation Note: both dates are truncated to midnight and the
	 * difference is rounded to the nearest whole day, so a daylight
	 * savings shift between the two dates does not change the result.</p>
	 * 
	 * @param start Start date
	 * @param end Finish date
	 * @return The number of days between the two dates
	 */
	public static long daysBetween(Date start, Date end)
	{ 
		// Days are compared in whole seconds.
		long startTime  = truncateToDate(start).getTime() / 1000;
		long endTime = truncateToDate(end).getTime() / 1000;

		long diffTime = endTime - startTime;
		// If positive difference, add half a day. If
		// negative difference, subtract half a day.
		if (diffTime >= 0) {
			// The half day absorbs a daylight saving shift. For example, a 23-hour gap is 82800 +
			// 43200 = 126000 seconds, which divides to 1 day.
			diffTime += SECONDS_PER_DAY / 2;
		}
		else { 
			diffTime -= SECONDS_PER_DAY / 2;
		}
		return diffTime / SECONDS_PER_DAY;
	}

	/**
	 * Return the date portion of the specified date. The time
	 * fields to zero and the milliseconds to 0 in the result.
	 * A java.sql.Date is returned unchanged.
	 *
	 * @param date The source date
	 * @return The date portion of the date
	 */
	public static Date truncateToDate(Date date)
	{ 
		// Any other Date is cloned, so the caller's object is not changed.
		if (date instanceof java.sql.Date) {
			return date;
		}
		else { 
			date = (Date)date.clone();
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			// Drops the leftover milliseconds.
			date.setTime((date.getTime() / 1000)*1000);
			return date;
		}

	}

	
}
