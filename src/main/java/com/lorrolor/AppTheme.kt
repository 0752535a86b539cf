/*
 * Wraps composable content in a MaterialTheme that uses default colors, typography and shapes.
 */
package com.lorrolor

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun AppTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        content = content
    )
}
