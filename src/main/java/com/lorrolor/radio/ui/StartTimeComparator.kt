/*
 * Orders shows ascending by their start times as returned by convertESTToStationTimezone for the
 * station timezone, converting both times on every comparison.
 */
package com.lorrolor.radio.ui

import com.lorrolor.networking.models.Show
import com.lorrolor.util.extenstion.convertESTToStationTimezone

class StartTimeComparator(private val stationTimezone: String) : Comparator<Show> {
    override fun compare(a: Show, b: Show) = compareValues(
        a.startTime.convertESTToStationTimezone(stationTimezone),
        b.startTime.convertESTToStationTimezone(stationTimezone)
    )
}
