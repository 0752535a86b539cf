/*
 * Turns page indexes from a flow into the selected day, but only once the pager has settled.
 */
package com.lorrolor.radio.ui

import android.util.Log
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class SettledPageCollector(
    private val pagerState: PagerState,
    private val selectedDay: MutableState<WeekDay>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Skips indexes emitted while a swipe is still animating toward another page.
        if (pagerState.settledPage == pagerState.targetPage) {
            selectedDay.value = WeekDay.entries[value]
            Log.d("ProgramScheduleList", "pager state update: ${pagerState.settledPage}")
        }
    }
}
