/*
 * Shows a station's program schedule as either a list of shows or one show's detailed view, chosen
 * by the view model's programScheduleState. The top bar, the crossfading content and the back
 * handler all read and write that one MutableState: DetailedView shows the detail and a share
 * button, and going back sets it to List. A selectedDay state, which starts at today, is passed to
 * both the list and the share text. The bar and status-bar colors come from a hex string kept in
 * default shared preferences.
 */
package com.lorrolor.radio.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.preference.PreferenceManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lorrolor.R
import com.lorrolor.ShareItem
import com.lorrolor.networking.models.Show
import com.lorrolor.networking.models.SocialMedia
import com.lorrolor.radio.ProgramScheduleViewModel
import com.lorrolor.util.extenstion.convertESTToLocal
import com.lorrolor.util.extenstion.getActivity
import com.lorrolor.util.extenstion.getTimeZone
import com.lorrolor.util.extenstion.to12HourFormat
import java.util.Calendar

@Composable
fun ShowProgramScheduleScreen(
    shows: List<Show>?,
    socialMediaList: List<SocialMedia>? = listOf(),
    stationTimezone: String? = "",
    programScheduleViewModel: ProgramScheduleViewModel = viewModel()
) {
    // The stored color has no leading '#', so one is added before parsing; with no stored value,
    // "000000" gives opaque black.
    val primaryColor = android.graphics.Color.parseColor(
            "#" + PreferenceManager.getDefaultSharedPreferences(
                    LocalContext.current
            )
                    .getString("OWNER_PRIMARYCOLOR", "000000")
    )
    val programScheduleState = programScheduleViewModel.programScheduleState
    // remember runs getToday only on the first composition, so the selected day stays fixed across
    // recompositions until the list changes it.
    val selectedDay = remember {
        mutableStateOf(getToday())
    }
    // This assignment runs during composition, so the status bar is recolored on each
    // recomposition of this screen.
    LocalContext.current.getActivity()?.window?.statusBarColor =
        primaryColor
    val context = LocalContext.current

    // AppBar gets the same state objects as the content, so its share action always sees the show
    // and day shown below.
    Scaffold(topBar = { AppBar(primaryColor, programScheduleState, selectedDay) }, backgroundColor = Color.White) {
        // Built here because the Crossfade lambda below reuses the name it for the state value,
        // which hides the padding values.
        val modifier = Modifier.padding(it)
        // Crossfade keys on the state value, so moving between List and DetailedView animates,
        // while a repeated value does not.
        Crossfade(targetState = programScheduleState.value, modifier = Modifier, label = "") {
            when (it) {
                is ProgramScheduleViewModel.ProgramScheduleState.List -> {
                    // Only a null list shows the error text; an empty list still goes to
                    // ShowsList.
                    shows?.let { shows ->
                        ShowsList(shows, stationTimezone ?: "", modifier, programScheduleState, selectedDay)
                    } ?: Column(
                        modifier = modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = stringResource(R.string.could_not_load_schedule),
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                is ProgramScheduleViewModel.ProgramScheduleState.DetailedView -> {
                    val show = it.show
                    ShowProgramDetailedView(
                        show,
                        socialMediaList = socialMediaList ?: listOf(),
                        programScheduleViewModel = programScheduleViewModel
                    )
                }
            }
        }
    }

    // The top bar's back arrow goes through onBackPressedDispatcher, so it reaches this handler
    // too: from the detail, back returns to the list, and from the list it finishes the activity.
    BackHandler {
        if (programScheduleState.value is ProgramScheduleViewModel.ProgramScheduleState.DetailedView) {
            programScheduleState.value = ProgramScheduleViewModel.ProgramScheduleState.List
        } else {
            context.getActivity()?.finish()
        }
    }
}

/**
 * The default arguments let the bar render without a screen around it, in detail mode with the
 * first sample show so the share button appears.
 */
@Composable
private fun AppBar(primaryColor: Int = 0,
                   programScheduleState: MutableState<ProgramScheduleViewModel.ProgramScheduleState> = mutableStateOf(ProgramScheduleViewModel.ProgramScheduleState.DetailedView(SampleShowProvider().values.first())),
                   selectedDay: MutableState<WeekDay> = mutableStateOf(WeekDay.MONDAY)) {
    val context = LocalContext.current
    // A primaryColor of 0 paints the bar magenta; any other value is used as an ARGB color.
    TopAppBar(
            title = {
                Text(text = "Schedule")
            },
            navigationIcon = {
                IconButton(onClick = { context.getActivity()?.onBackPressedDispatcher?.onBackPressed() }) {
                    Icon(Icons.Filled.ArrowBack, "backIcon")
                }
            },
            actions = {
                val showState = programScheduleState.value
                if (showState is ProgramScheduleViewModel.ProgramScheduleState.DetailedView) {
                    val show = showState.show
                    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                    // A missing or blank preference is replaced with a share URL built from the
                    // userid and username string resources.
                    val link = preferences.getString("OWNER_SHARE_LINK", "")
                            .let { if (it.isNullOrBlank()) "https://www.app-share.example/mobile-splash.asp?id=${context.getString(R.string.userid)}&username=${context.getString(R.string.username)}" else it }
                    // With a picture, Glide loads it asynchronously and the share text gets the
                    // day's short name, the start time converted to local 12-hour form and the
                    // time zone, for example "Morning Show (Mon — …)". Without a picture, only the
                    // show name is shared, with a 1×1 bitmap.
                    IconButton(onClick = {
                        if (!show.picture.isNullOrBlank()) Glide.with(context).asBitmap()
                                .load(show.picture).into(object : CustomTarget<Bitmap>() {
                                    override fun onLoadCleared(placeholder: Drawable?) {}
                                    // A picture that fails to load is shared as the blank bitmap below.
                                    override fun onLoadFailed(errorDrawable: Drawable?) = onResourceReady(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), null)
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        // The load finishes later, so the activity is looked up
                                        // again at that point and nothing is shared if it is gone.
                                        if (context.getActivity() != null)
                                            ShareItem(context.getActivity() as Activity).Share(show.showName +" (" +selectedDay.value.shortName + " — " + show.startTime.convertESTToLocal().to12HourFormat() + " " + getTimeZone() + ")", link, resource)
                                    }
                                })
                        else {
                            val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                            ShareItem(context.getActivity() as Activity).Share(show.showName, link, bitmap)
                        }
                    }) {
                        Icon(Icons.Filled.Share, "shareIcon")
                    }
                }
            },
            backgroundColor = if(primaryColor == 0) Color.Magenta else Color(primaryColor)
    )
}

/**
 * Maps Calendar's DAY_OF_WEEK constants to WeekDay. For example, on a Wednesday the value is
 * Calendar.WEDNESDAY (4), which gives WeekDay.WEDNESDAY. The else branch runs only for a value
 * outside SUNDAY through SATURDAY.
 */
fun getToday(): WeekDay {
    // The day is read in the device's default time zone.
    return when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
        Calendar.SUNDAY -> WeekDay.SUNDAY
        Calendar.MONDAY -> WeekDay.MONDAY
        Calendar.TUESDAY -> WeekDay.TUESDAY
        Calendar.WEDNESDAY -> WeekDay.WEDNESDAY
        Calendar.THURSDAY -> WeekDay.THURSDAY
        Calendar.FRIDAY -> WeekDay.FRIDAY
        Calendar.SATURDAY -> WeekDay.SATURDAY
        else -> throw ArrayIndexOutOfBoundsException("Could not get day of the week.")
    }
}

/**
 * Renders the list state with the first sample list. The other parameters keep their defaults, and
 * the view model comes from viewModel().
 */
@Preview(name = "List", showBackground = true)
@Composable
private fun ProgramScheduleScreenPreview1() {
    ShowProgramScheduleScreen(
            SampleShowList().values.first(),
            )
}

@Preview(name = "Error", showBackground = true, showSystemUi = true, device = Devices.DEFAULT)
@Composable
private fun ProgramScheduleScreenPreview2() {
    // Passing null for shows renders the could-not-load message centered on the screen.
    ShowProgramScheduleScreen(null)
}
