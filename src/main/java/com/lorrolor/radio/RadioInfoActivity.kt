/*
 * Shows radio station information. It gets the activity-scoped RadioInfoActivityViewModel, which
 * loads its data when created, and passes it to the Compose screen inside AppTheme.
 */
package com.lorrolor.radio

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.lorrolor.AppTheme
import com.lorrolor.BVActivity
import com.lorrolor.radio.ui.ShowRadioInfoScreen

class RadioInfoActivity : BVActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this).get(RadioInfoActivityViewModel::class.java)

        setContent {
            AppTheme {
                ShowRadioInfoScreen(viewModel)
            }
        }
    }
}
