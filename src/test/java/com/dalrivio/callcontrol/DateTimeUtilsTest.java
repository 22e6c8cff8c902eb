/*
 * Checks DateTimeUtils' text for call durations and for how long ago a call-log entry was. The
 * expected strings are built from the same string resources the app shows.
 */
package com.dalrivio.callcontrol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    private final DateTimeUtils utils = DateTimeUtils.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void callDurationShowsMinutesSecondsThenHours() {
        // 65000 ms is 1 min 5 s, shown as "01:05". 3725000 ms is 1 h 2 min 5 s, where the hours
        // field appears. 90061000 ms is 1 day, 1 h, 1 min and 1 s, shown as the day text then
        // hours:minutes with the seconds dropped.
        assertEquals("01:05", utils.formatCallDuration(65000));
        assertEquals("01:02:05", utils.formatCallDuration(3725000));
        String day = RuntimeEnvironment.getApplication().getString(R.string.duration_day);
        assertEquals("1" + day + ", 01:01", utils.formatCallDuration(90061000));
    }

    @Test
    public void timeAgoTextsFollowTheElapsedTime() {
        long now = System.currentTimeMillis();
        String justNow = RuntimeEnvironment.getApplication().getString(R.string.calllog_timestamp_just_now);
        // The extra second keeps each offset past its boundary: 5 min 1 s reads as 5 minutes, 61
        // min as 1 hour and 3 h 1 s as 3 hours. The counts are passed as long values into the
        // resource's format.
        assertEquals(justNow, utils.getTimeDiffString(now));
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.calllog_timestamp_minutes_ago), 5L),
                utils.getTimeDiffString(now - 5 * 60000L - 1000));
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.calllog_timestamp_hour_ago), 1L),
                utils.getTimeDiffString(now - 61 * 60000L));
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.calllog_timestamp_hours_ago), 3L),
                utils.getTimeDiffString(now - 3 * 3600000L - 1000));
    }
}
