/*
 * Fills a lazy column with one card and one divider per show. Tapping a card switches the shared
 * schedule state to that show's detailed view. The click only sets a remembered flag. The item's
 * next recomposition sees the flag, writes the state and then clears the flag.
 */
package com.lorrolor.radio.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.Divider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.lorrolor.networking.models.Show
import com.lorrolor.radio.ProgramScheduleViewModel

class ShowListContent(
    private val filteredShows: List<Show>,
    private val state: MutableState<ProgramScheduleViewModel.ProgramScheduleState>,
    private val secColorCode: String
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.itemsIndexed(filteredShows) { _, show ->
            val isShowClicked = remember { mutableStateOf(false) }

            // A click switches the schedule to the detailed view of this show
            if (isShowClicked.value) {
                state.value =
                    ProgramScheduleViewModel.ProgramScheduleState.DetailedView(show)
                // Clearing the flag stops this item from writing the state again on every later
                // recomposition.
                isShowClicked.value = false
            }

            ShowItemCard(
                show = show,
                modifier = Modifier.selectable(
                    selected = false,
                    onClick = {
                        isShowClicked.value = true
                    }
                ),
                colorCode = secColorCode
            )
            Divider(color = Color.LightGray)
        }
    }
}
