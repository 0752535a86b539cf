/*
 * Checks the schedule time helpers against fixed results. It covers picking the first clock time
 * out of a string, Eastern-to-local and Eastern-to-station-zone conversion, 12-hour formatting,
 * on-air checks, choosing the current show from a list, and today's WeekDay. The conversions
 * expect Eastern as the JVM default zone. So the Chicago case swaps the default and restores it in
 * finally, keeping the later assertions on Eastern.
 */
package com.lorrolor.util.extenstion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorrolor.networking.models.Show;
import com.lorrolor.radio.ui.ShowProgramScheduleScreenKt;
import com.lorrolor.radio.ui.WeekDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** The JVM runs in US Eastern time (surefire argLine). */
@RunWith(RobolectricTestRunner.class)
public class TimeRulesTest {

    /**
     * Sets all seven flags after the two times to everyDay and the rest to null or false, so shows
     * differ only in times and flags.
     */
    private static Show show(String start, String end, boolean everyDay) {
        return new Show("1", "S", null, start, end, everyDay, everyDay, everyDay, everyDay, everyDay, everyDay, everyDay,
                null, null, null, null, null, null, null, false, null);
    }

    @Test
    public void scheduleTimeRules() {
        assertEquals("07:30", FindFirstHHmmExtKt.getFirstHHmm("Live 07:30 - 09:00"));
        assertEquals("9:30", FindFirstHHmmExtKt.getFirstHHmm("9:30"));

        assertEquals("14:30", ConvertTimeExtKt.convertESTToLocal("14:30"));
        TimeZone eastern = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
            // Chicago is one hour behind Eastern, so 14:30 gives 13:30, with the leading "at "
            // dropped.
            assertEquals("13:30", ConvertTimeExtKt.convertESTToLocal("at 14:30"));
        } finally {
            TimeZone.setDefault(eastern);
        }
        // Los Angeles is three hours behind Eastern, giving 11:30; a blank zone name gives the
        // time back unchanged.
        assertEquals("11:30", ConvertTimeExtKt.convertESTToStationTimezone("14:30", "America/Los_Angeles"));
        assertEquals("14:30", ConvertTimeExtKt.convertESTToStationTimezone("at 14:30", ""));

        assertEquals("2:30 PM", ConvertTimeExtKt.to12HourFormat("14:30"));
        assertEquals("12:00 AM", ConvertTimeExtKt.to12HourFormat("00:00"));

        // An end at 00:00 closes the day: such a show runs until midnight.
        Show allDay = show("00:00", "00:00", true);
        Show otherDays = show("00:00", "00:00", false);
        assertTrue(ConvertTimeExtKt.isOnAir(allDay));
        assertFalse(ConvertTimeExtKt.isOnAir(otherDays));
        // Unlike 00:00, an end of 12:00 does not stretch to midnight, so this show is expected off
        // air.
        assertFalse(ConvertTimeExtKt.isOnAir(show("12:00", "12:00", true)));
        assertSame(allDay, GetCurrentPlayingShowKt.getCurrentPlayingShow(Arrays.asList(otherDays, allDay)));
        assertNull(GetCurrentPlayingShowKt.getCurrentPlayingShow(null));

        // DAY_OF_WEEK counts from 1 for Sunday, so Monday (2) maps to index 1 of WeekDay.values().
        assertEquals(WeekDay.values()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], ShowProgramScheduleScreenKt.getToday());
    }
}
