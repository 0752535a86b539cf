/*
 * Draws a filled back-arrow icon tinted white, announced as "Back" to accessibility services.
 */
package com.lorrolor.radio.ui

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RadioInfoBackIcon() {
    // No modifier is passed, so Icon's default size applies.
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}
