/*
 * Supplies WeekDay.FRIDAY as the only preview value for composables that take a WeekDay.
 */
package com.lorrolor.radio.ui

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

class SampleWeekDayMutableStateProvider : PreviewParameterProvider<WeekDay> {
    private val weekDay = WeekDay.FRIDAY

    override val values: Sequence<WeekDay>
        get() = sequenceOf(weekDay)

}
