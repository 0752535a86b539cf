package com.lorrolor.util.extenstion

import android.util.Log

import com.lorrolor.networking.models.Show
import com.lorrolor.radio.ui.WeekDay
import com.lorrolor.radio.ui.today

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

private const val TAG = "TimeConverter"

/**
 * Converts the time in the current string to EST timezone with HH:mm format.
 * Uses joda to parse the time from the string and convert the timezone to EST.
 */
fun String.convertToEST(): String {
    try {
        // Resyncs Joda's process-wide default zone with the JVM default before reading it; this
        // affects every Joda caller.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()))
        val localTimeZone = DateTimeZone.getDefault()
        // Input with no HH:mm is parsed whole; a parse failure returns the input unchanged.
        val time = LocalTime.parse(getFirstHHmm())
        // Today's date fixes the offset used, so DST follows the current day, e.g. 14:30 in
        // Chicago gives 15:30.
        val estTime = time.toDateTimeToday(localTimeZone)
            .withZone(DateTimeZone.forID("America/New_York")).toString("HH:mm")
        Log.v(TAG, "Converting to EST. Input: $this, Output: $estTime")
        return estTime
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
        return this
    }
}

/**
 * Converts the time in the current string from EST timezone to user local timezone with HH:mm format.
 * Uses joda to parse the time from the string and convert the timezone to user local timezone.
 */
fun String.convertESTToLocal(): String {
    try {
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()))
        val localTimeZone = DateTimeZone.getDefault()
        val localTime = LocalTime.parse(getFirstHHmm())
            .toDateTimeToday(DateTimeZone.forID("America/New_York")).withZone(localTimeZone)
            .toString("HH:mm")
        Log.v(TAG, "Converting to user local. Input: $this, Output: $localTime")
        return localTime
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
        return this
    }
}

/**
 * A blank zone returns the extracted HH:mm, while an unknown zone ID throws and returns the whole
 * input.
 */
fun String.convertESTToStationTimezone(stationTimezone: String? = ""): String {
    try {
        // If stationTimezone is null or blank, return the first HH:mm found without conversion
        if(stationTimezone.isNullOrBlank()) return getFirstHHmm()
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()))
        val stationTimeZone  = DateTimeZone.forID(stationTimezone)
        val stationTime = LocalTime.parse(getFirstHHmm())
            .toDateTimeToday(DateTimeZone.forID("America/New_York")).withZone(stationTimeZone)
            .toString("HH:mm")
        Log.v(TAG, "Converting to station timezone. Input: $this, Output: $stationTime")
        return stationTime
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
        return this
    }
}

/**
 * "14:30" gives "2:30 PM"; the AM/PM marker follows the default locale, and failure returns the
 * input.
 */
fun String.to12HourFormat(): String {
    return try {
        val format24 = SimpleDateFormat("HH:mm", Locale.getDefault())
        val format12 = SimpleDateFormat("h:mm a", Locale.getDefault())

        val date = format24.parse(this)
        format12.format(date!!)
    } catch (e: Exception) {
        e.printStackTrace()
        this
    }
}

/**
 * Both bounds are exclusive; a window whose start is after its end, such as 22:00 to 02:00, never
 * matches.
 */
fun Show.isOnAir(): Boolean {
    val currentTime = LocalTime.now()
    // Not caught here: an unconvertible time comes back unchanged and may throw on parse.
    val startTime = LocalTime.parse(startTime.convertESTToLocal(), DateTimeFormat.forPattern("HH:mm"))
    val endTime = LocalTime.parse(endTime.convertESTToLocal(), DateTimeFormat.forPattern("HH:mm")).minusMillis(1)
    val isDayMatch = mapOf(
        WeekDay.MONDAY to monday,
        WeekDay.TUESDAY to tuesday,
        WeekDay.WEDNESDAY to wednesday,
        WeekDay.THURSDAY to thursday,
        WeekDay.FRIDAY to friday,
        WeekDay.SATURDAY to saturday,
        WeekDay.SUNDAY to sunday
    )[today] ?: false

    return currentTime.isAfter(startTime) && currentTime.isBefore(endTime) && isDayMatch
}

fun getTimeZone(): String {
    val sdf = SimpleDateFormat("zzz", Locale.getDefault())
    return sdf.format(Date())
}

/**
 * "14:30" gives 14; "14:30:00" or a non-number gives 0.
 */
fun String.getHours(): Int {
    val parts = this.split(":")
    return if (parts.size == 2) parts[0].toIntOrNull() ?: 0 else 0
}

fun String.getMinutes(): Int {
    val parts = this.split(":")
    return if (parts.size == 2) parts[1].toIntOrNull() ?: 0 else 0
}
