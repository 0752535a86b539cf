/*
 * Blurs a mutable copy of the bitmap through RSBlurProcessor with radius 25 and the given amount,
 * then darkens the blurred result in place with a multiplying LightingColorFilter.
 */
package com.lorrolor.util.extenstion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.renderscript.RenderScript

import com.lorrolor.RSBlurProcessor

fun Bitmap.blurBitmapExt(context: Context, amount: Int = 7): Bitmap {
    // The blur is handed a mutable copy, so the receiver itself is never passed in.
    val bitmap = this.copy(this.config, true)
    val rs = RenderScript.create(context)
    val blurBitmap = RSBlurProcessor(rs).blur(bitmap, 25f, amount)!!
    rs.destroy()
    return blurBitmap.darkenBitmap()
}

private fun Bitmap.darkenBitmap(): Bitmap {
    val canvas = Canvas(this)
    val paint = Paint()
    val colorFilter = LightingColorFilter(-0x808081, 0x000000)
    paint.colorFilter = colorFilter
    canvas.drawBitmap(this, Matrix(), paint)
    return this
}
