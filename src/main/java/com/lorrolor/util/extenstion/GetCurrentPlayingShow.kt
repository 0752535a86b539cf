/*
 * Finds the first show flagged for today whose start and end times, given in EST and converted to
 * local time, bracket the current local time. Times are compared as HH:mm times of day, and an
 * unparseable time counts as not playing.
 */
package com.lorrolor.util.extenstion

import com.lorrolor.networking.models.Show

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private const val TAG = "GetCurrentPlayingShow"

fun getCurrentPlayingShow(shows: List<Show>?): Show? {
    val calendar = Calendar.getInstance()
    calendar.timeZone = TimeZone.getDefault() // Using local timezone

    val currentDay = calendar.get(Calendar.DAY_OF_WEEK)

    // A null list yields null, and shows are scanned in order, so the first match wins.
    shows ?: return null
    for (show in shows) {
        val isDayMatch = when (currentDay) {
            Calendar.MONDAY -> show.monday
            Calendar.TUESDAY -> show.tuesday
            Calendar.WEDNESDAY -> show.wednesday
            Calendar.THURSDAY -> show.thursday
            Calendar.FRIDAY -> show.friday
            Calendar.SATURDAY -> show.saturday
            Calendar.SUNDAY -> show.sunday
            else -> false
        }

        if (isDayMatch && isTimeWithinRange(show.startTime, show.endTime)) {
            return show
        }
    }
    return null
}

private fun isTimeWithinRange(startTime: String, endTime: String): Boolean {
    return try {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Formatting and then reparsing with HH:mm drops the date, which puts now, start and end
        // on the same 1970 day.
        val currentTime = sdf.parse(sdf.format(Calendar.getInstance().time))
        val start = sdf.parse(startTime.convertESTToLocal())
        val end = Calendar.getInstance().apply {
            time = sdf.parse(endTime.convertESTToLocal()) ?: throw ParseException("Invalid end time", 0)
            add(Calendar.MILLISECOND, -1)
        }
        // Adjust end time to be exclusive (e.g., 4:00 PM becomes 3:59:59.999 PM)
        if (end < Calendar.getInstance().apply { clear(); set(1970, 0, 1) }) {
            // Handle cases where end time is like 00:00 (end of day)
            end.add(Calendar.DAY_OF_MONTH, 1)
        }
        // Start is inclusive. For example, an end of 00:00 minus 1 ms falls on 31 December 1969,
        // before the reference midnight, so it is moved forward to 23:59:59.999.
        currentTime in start..end.time
    } catch (e: ParseException) {
        e.printStackTrace()
        false
    }
}
