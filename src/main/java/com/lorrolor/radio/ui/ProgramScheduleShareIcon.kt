/*
 * Draws a filled share icon tinted white, announced as "Share" to accessibility services.
 */
package com.lorrolor.radio.ui

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ProgramScheduleShareIcon() {
    // No modifier is passed, so Icon's default size applies.
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = "Share",
        tint = Color.White
    )
}
