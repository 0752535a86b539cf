/*
 * Renders a week of radio shows as a day-selector strip above a seven-page horizontal pager, one
 * page per WeekDay. ShowsList ties the two together through the shared selectedDay state: taps in
 * DayOfTheWeekSelector write it, a collector of the pager's settled page is handed it, and an
 * effect scrolls the pager whenever it no longer matches. Each page filters shows by that day's
 * flag, orders them by start time with on-air shows lifted to the top, and hands them to a
 * LazyColumn. ShowItemCard draws one show and re-checks once a second whether it is on air to
 * recolour itself, with colours read from the default shared preferences.
 */
package com.lorrolor.radio.ui

import android.preference.PreferenceManager
import android.util.Log
import androidx.compose.animation.core.Ease
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrolor.R
import com.lorrolor.compose.LoadAndShowImage
import com.lorrolor.networking.models.Show
import com.lorrolor.radio.ProgramScheduleViewModel
import com.lorrolor.util.extenstion.convertESTToLocal
import com.lorrolor.util.extenstion.getColorHex
import com.lorrolor.util.extenstion.isOnAir
import com.lorrolor.util.extenstion.getTimeZone
import com.lorrolor.util.extenstion.to12HourFormat
import kotlinx.coroutines.delay

/**
 * Shows either a centred empty message or the selector and pager, and selectedDay is the one value
 * that the selector, the pager and both effects keep in step. The default states are remembered
 * here, so a caller that passes none gets state that lives only as long as this composable.
 */
@Composable
fun ShowsList(
    @PreviewParameter(SampleShowList::class) shows: List<Show>,
    stationTimezone: String = "",
    modifier: Modifier = Modifier,
    state: MutableState<ProgramScheduleViewModel.ProgramScheduleState> = remember { mutableStateOf(ProgramScheduleViewModel.ProgramScheduleState.List) },
    selectedDay: MutableState<WeekDay> = remember { mutableStateOf(WeekDay.MONDAY) }
) {
    val context = LocalContext.current
    // Only a fully empty list takes this branch; a non-empty list with nothing on some day still
    // builds the pager, and that day's page is just an empty LazyColumn.
    if (shows.isEmpty()) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.no_shows),
                fontFamily = FontFamily(Font(R.font.segoe_ui_light)),
                color = Color.Gray,
                fontSize = 18.sp,
            )
        }
    } else {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // getString can still return null if a null was stored under the key, so the elvis
            // keeps both colour strings non-null for getColorHex. Both preferences are read again
            // on every recomposition of this column.
            val primaryColor =
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "OWNER_PRIMARYCOLOR",
                    "000000"
                ) ?: "000000"
            val secondaryColor =
                PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("OWNER_SECCOLOR", "000000") ?: "000000"

            // Seven pages indexed by WeekDay ordinal, so WeekDay.entries must hold at least seven
            // values or the entries[pageIndex] lookup below throws. initialPage is used only when
            // the state is first remembered; later changes to selectedDay reach the pager through
            // the effect below, not through this argument.
            val pagerState = rememberPagerState(
                initialPage = selectedDay.value.ordinal,
                pageCount = { 7 }
            )

            // Keyed on pagerState, so the collection starts once and runs while this pager state
            // stays in composition. snapshotFlow re-runs SettledPageProvider whenever the snapshot
            // state it reads changes and emits only values that differ from the last, passing them
            // to SettledPageCollector along with the pager and selectedDay.
            LaunchedEffect(pagerState) {
                snapshotFlow(SettledPageProvider(pagerState)).collect(SettledPageCollector(pagerState, selectedDay))
            }

            // Restarts on each new selected day, which cancels any scroll still running for the
            // previous one.
            LaunchedEffect(selectedDay.value) {
                // If selectedDay already names the current page, the pager is already there and no
                // animation is started.
                if (selectedDay.value.ordinal == pagerState.currentPage) {
                    return@LaunchedEffect
                }
                // Example: moving from page 1 to page 4 animates across three pages over 750 ms
                // with Ease easing.
                pagerState.animateScrollToPage(
                    selectedDay.value.ordinal,
                    animationSpec = tween(750, easing = Ease)
                )
                // Reached only after the animation finishes, since animateScrollToPage suspends
                // until then; a scroll cancelled by a newer selection never logs.
                Log.d(TAG, "selected day state update: $selectedDay")
            }

            // Taps here write selectedDay, which restarts the effect above and scrolls the pager
            // to that day.
            DayOfTheWeekSelector(
                state = selectedDay,
                colorCode = primaryColor
            )

            HorizontalPager(
                state = pagerState,
            ) { pageIndex ->
                val selectedDay = WeekDay.entries[pageIndex]
                // Inside the page lambda selectedDay is the page's own day, shadowing the shared
                // state, so every page filters by its own day rather than by the one currently
                // selected. The first sort orders by start time against stationTimezone; the
                // second sort is stable and only moves on-air shows ahead, keeping start-time
                // order within each group. Example: A at 6:00, B at 9:00 on air, C at 12:00 gives
                // B, A, C.
                val list = getFilteredShows(shows, selectedDay)
                    .sortedWith(StartTimeComparator(stationTimezone))
                    .sortedWith { first, second ->
                        val firstIsOnAir = first.isOnAir()
                        val secondIsOnAir = second.isOnAir()
                        when {
                            // Returning 0 for two shows with the same on-air status is what lets
                            // the stable sort keep their start-time order.
                            firstIsOnAir == secondIsOnAir -> 0
                            firstIsOnAir -> -1
                            else -> 1
                        }
                    }

                // The order is fixed when the page composes; nothing here re-sorts it as shows go
                // on or off air, while each card polls only its own colour. ShowListContent
                // receives the sorted list, the schedule state and the secondary colour to build
                // the rows.
                LazyColumn(
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(),
                    content = ShowListContent(list, state, secondaryColor)
                )
            }
        }
    }
}

/**
 * Polling period in milliseconds for the on-air check in ShowItemCard.
 */
private const val SHOW_UPDATE_INTERVAL_MILLIS = 1000L
private const val TAG = "ProgramScheduleList"

/**
 * Seven equal-width cells from Sunday to Saturday; each click writes its day into state, and the
 * cell matching state.value gets the colour from getColorHex(colorCode, 100) plus a bold
 * underlined label, while the rest stay light grey. Every cell reads state.value, so all of them
 * recompose when the selection changes.
 */
@Composable
private fun DayOfTheWeekSelector(
    state: MutableState<WeekDay>,
    modifier: Modifier = Modifier,
    colorCode: String = "000000",
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) on every cell splits the row into sevenths whatever the screen width.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .border(0.25.dp, Color.LightGray)
                .background(if (state.value == WeekDay.SUNDAY) Color(getColorHex(colorCode, 100)) else Color(0xFFEFEFEF))
                .clickable(onClick = { state.value = WeekDay.SUNDAY }),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = WeekDay.SUNDAY.shortName,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontWeight = textWeightWeekDay(WeekDay.SUNDAY, state),
                    textDecoration = textDecorationWeekDay(WeekDay.SUNDAY, state),
                )
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .border(0.25.dp, Color.LightGray)
                .background(if (state.value == WeekDay.MONDAY) Color(getColorHex(colorCode, 100)) else Color(0xFFEFEFEF))
                .clickable(onClick = { state.value = WeekDay.MONDAY }),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = WeekDay.MONDAY.shortName,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontWeight = textWeightWeekDay(WeekDay.MONDAY, state),
                    textDecoration = textDecorationWeekDay(WeekDay.MONDAY, state),
                )
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .border(0.25.dp, Color.LightGray)
                .background(if (state.value == WeekDay.TUESDAY) Color(getColorHex(colorCode, 100)) else Color(0xFFEFEFEF))
                .clickable(onClick = { state.value = WeekDay.TUESDAY }),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = WeekDay.TUESDAY.shortName,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontWeight = textWeightWeekDay(WeekDay.TUESDAY, state),
                    textDecoration = textDecorationWeekDay(WeekDay.TUESDAY, state),
                )
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .border(0.25.dp, Color.LightGray)
                .background(if (state.value == WeekDay.WEDNESDAY) Color(getColorHex(colorCode, 100)) else Color(0xFFEFEFEF))
                .clickable(onClick = { state.value = WeekDay.WEDNESDAY }),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = WeekDay.WEDNESDAY.shortName,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontWeight = textWeightWeekDay(WeekDay.WEDNESDAY, state),
                    textDecoration = textDecorationWeekDay(WeekDay.WEDNESDAY, state),
                )
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .border(0.25.dp, Color.LightGray)
                .background(if (state.value == WeekDay.THURSDAY) Color(getColorHex(colorCode, 100)) else Color(0xFFEFEFEF))
                .clickable(onClick = { state.value = WeekDay.THURSDAY }),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = WeekDay.THURSDAY.shortName,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontWeight = textWeightWeekDay(WeekDay.THURSDAY, state),
                    textDecoration = textDecorationWeekDay(WeekDay.THURSDAY, state),
                )
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .border(0.25.dp, Color.LightGray)
                .background(if (state.value == WeekDay.FRIDAY) Color(getColorHex(colorCode, 100)) else Color(0xFFEFEFEF))
                .clickable(onClick = { state.value = WeekDay.FRIDAY }),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = WeekDay.FRIDAY.shortName,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontWeight = textWeightWeekDay(WeekDay.FRIDAY, state),
                    textDecoration = textDecorationWeekDay(WeekDay.FRIDAY, state),
                )
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .border(0.25.dp, Color.LightGray)
                .background(if (state.value == WeekDay.SATURDAY) Color(getColorHex(colorCode, 100)) else Color(0xFFEFEFEF))
                .clickable(onClick = { state.value = WeekDay.SATURDAY }),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = WeekDay.SATURDAY.shortName,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontWeight = textWeightWeekDay(WeekDay.SATURDAY, state),
                    textDecoration = textDecorationWeekDay(WeekDay.SATURDAY, state),
                )
            )
        }
    }
}

/**
 * Underlines only the cell whose day equals the current selection; reading state.value during
 * composition is what updates the label when the selection moves.
 */
@Composable
private fun textDecorationWeekDay(day: WeekDay, state: MutableState<WeekDay>) =
    if (state.value == day) TextDecoration.Underline else TextDecoration.None

/**
 * Bold for the selected day, normal weight for the other six.
 */
@Composable
private fun textWeightWeekDay(day: WeekDay, state: MutableState<WeekDay>) =
    if (state.value == day) FontWeight.Bold else FontWeight.Normal

/**
 * One schedule row of picture, name and start time, over a background that takes the owner colour
 * while the show is on air. The caller's modifier goes to the inner row, so padding or sizing from
 * the caller sits inside the coloured background, not around it.
 */
@Composable
fun ShowItemCard(
    @PreviewParameter(SampleShowProvider::class) show: Show,
    modifier: Modifier = Modifier,
    colorCode: String = "000000",
) {
    // Not keyed on show, so the value survives a change of show until the restarted effect
    // overwrites it on its first pass. The card is white on its first frame and takes the live
    // colour only once the effect has run.
    val isLiveState = remember { mutableStateOf(Color.White) }
    // The on-air status is polled once per SHOW_UPDATE_INTERVAL_MILLIS, so a card changes colour
    // within about a second of its show starting or ending. The loop lives as long as the card
    // stays composed and is cancelled at the delay when the card leaves composition, or restarted
    // when the card is handed another show or colour.
    LaunchedEffect(show, colorCode) {
        while (true) {
            isLiveState.value = if (show.isOnAir()) Color(getColorHex(colorCode, 100)) else Color.White
            delay(SHOW_UPDATE_INTERVAL_MILLIS) // Update every second
        }
    }
    // Liveness here is inferred from the background colour, not from a fresh isOnAir call. Writing
    // the same colour again does not invalidate the state, so this runs mainly when the colour
    // flips or the inputs change.
    Log.d(TAG, "Composable recomposition for ${show.showName} isLive = ${isLiveState.value != Color.White}")
    Column(
        modifier = Modifier
            .background(isLiveState.value),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(8.dp)
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A fixed 70 dp box; the shaped background keeps the grey inside the rounded corners
            // and clip trims the image to them. With no picture the box stays as an empty grey
            // placeholder.
            Column(
                modifier = Modifier
                    .size(70.dp)
                    .background(Color.LightGray, shape = RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                show.picture?.let {
                    LoadAndShowImage(
                        modifier = Modifier
                            .aspectRatio(1f)
                            .fillMaxWidth()
                            .fillMaxHeight(),
                        imageUrl = it
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the name whatever width the picture and time leave, and long names
            // are cut after two lines with an ellipsis.
            Column(
                modifier = Modifier
                    .wrapContentHeight()
                    .weight(1f)
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = show.showName,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily(Font(R.font.segoe_ui_light)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            Row(
                modifier = Modifier
                    .wrapContentHeight()
                    .align(Alignment.CenterVertically),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // The start time goes through convertESTToLocal before to12HourFormat, and the
                // zone label beside it comes from getTimeZone, not from the stationTimezone used
                // for sorting.
                Text(
                    text = show.startTime.convertESTToLocal().to12HourFormat(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily(Font(R.font.segoe_ui_light))
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The 3 dp bottom padding lifts the small zone label within the bottom-aligned row
                // beside the 16 sp time.
                Text(
                    text = getTimeZone(),
                    modifier = Modifier
                        .padding(bottom = 3.dp),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily(Font(R.font.segoe_ui_light))
                )
            }
        }
    }
}

/**
 * Picks the boolean flag for the given day, so a show flagged on several days appears on each of
 * those pages and one with no flags appears on none. The when covers every WeekDay without an
 * else, so adding a day to the enum stops this compiling until a branch is added.
 */
private fun getFilteredShows(
    shows: List<Show>,
    day: WeekDay
) = when (day) {
    WeekDay.SUNDAY -> shows.filter { show -> show.sunday }
    WeekDay.MONDAY -> shows.filter { show -> show.monday }
    WeekDay.TUESDAY -> shows.filter { show -> show.tuesday }
    WeekDay.WEDNESDAY -> shows.filter { show -> show.wednesday }
    WeekDay.THURSDAY -> shows.filter { show -> show.thursday }
    WeekDay.FRIDAY -> shows.filter { show -> show.friday }
    WeekDay.SATURDAY -> shows.filter { show -> show.saturday }
}
