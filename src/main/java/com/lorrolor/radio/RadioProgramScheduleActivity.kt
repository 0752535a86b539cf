/*
 * Shows the program schedule for one radio station: it picks the station from the shared
 * FeedAccount singleton, then passes that station's shows and timezone, the feed's social media
 * list and a ProgramScheduleViewModel into the composable ShowProgramScheduleScreen.
 */
package com.lorrolor.radio

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.lorrolor.AppTheme
import com.lorrolor.BVActivity
import com.lorrolor.radio.ui.ShowProgramScheduleScreen

class RadioProgramScheduleActivity : BVActivity() {

    private val programScheduleViewModel: ProgramScheduleViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val singleStation = intent.getBooleanExtra("isSingleStation", false)
        val feedAccountStations = FeedAccount.getInstance().radioStations
        // When the "isSingleStation" extra is true, the first station is used; otherwise
        // selectionIndex picks it, so an index of 2 gives the third station. A null station list
        // leaves shows and timezone null.
        val selectedStation =
            if (singleStation) feedAccountStations?.get(0)
            else feedAccountStations?.get(FeedAccount.getInstance().selectionIndex)

        val showProgramSchedule = selectedStation?.shows

        val stationTimeZone = selectedStation?.timezone

        // The social media list comes from the feed response, so every station shares it.
        val socialMediaList = FeedAccount.getInstance().retrieveFeedResponse?.sms

        setContent {
            AppTheme {
                ShowProgramScheduleScreen(
                    shows = showProgramSchedule,
                    socialMediaList = socialMediaList,
                    stationTimezone = stationTimeZone,
                    programScheduleViewModel = programScheduleViewModel
                )
            }
        }
    }
}
