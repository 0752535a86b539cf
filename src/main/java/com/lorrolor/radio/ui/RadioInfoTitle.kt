/*
 * Shows the radio-station-info heading from string resources as white 16sp text in a bundled
 * semibold font.
 */
package com.lorrolor.radio.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorrolor.R

@Composable
fun RadioInfoTitle() {
    // stringResource picks the localized text for the current configuration; the semibold file is
    // registered as Normal weight, so this Text's default weight resolves to it.
    Text(
        text = stringResource(id = R.string.radio_station_info),
        color = Color.White,
        fontSize = 16.sp,
        fontFamily = FontFamily(
            Font(R.font.segoe_ui_semi_bold, weight = FontWeight.Normal)
        )
    )
}
