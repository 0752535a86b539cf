/*
 * Shows a 64dp-wide circular spinner in the app's accent colour, but only while the given state
 * holds true.
 */
package com.lorrolor.compose

import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.lorrolor.R

@Composable
fun BVProgressIndicator(
    shouldShow: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    // Reading the state here makes the composable recompose when it flips, and nothing is emitted
    // while it is false.
    if (!shouldShow.value) return
    CircularProgressIndicator(
        modifier = modifier.width(64.dp),
        color = colorResource(id = R.color.autoAccent)
    )
}
