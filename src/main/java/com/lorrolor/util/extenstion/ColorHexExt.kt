/*
 * Parses a hash-less hex colour code into a colour int with alpha replaced.
 */
package com.lorrolor.util.extenstion

import android.graphics.Color

import androidx.core.graphics.ColorUtils

fun getColorHex(colorCode: String, alpha: Int = 255): Int {
    val colorHex = Color.parseColor("#$colorCode")
    return ColorUtils.setAlphaComponent(colorHex, alpha)
}
