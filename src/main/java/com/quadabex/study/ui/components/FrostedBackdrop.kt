/*
 * Returns a saturated, blurred copy of a bitmap as a Compose image. The source is drawn through a
 * saturation filter into a new ARGB_8888 bitmap and then recycled, so callers must not touch it
 * afterwards. RenderScript then blurs that copy in place. If any RenderScript step throws, the
 * saturated but unblurred copy is returned instead.
 */
package com.quadabex.study.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun frostedBackdrop(source: Bitmap, context: Context): ImageBitmap {
    val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        colorFilter = ColorMatrixColorFilter(
            ColorMatrix().apply { setSaturation(1.65f) }
        )
    }
    canvas.drawBitmap(source, 0f, 0f, paint)
    source.recycle()

    var script: RenderScript? = null
    var input: Allocation? = null
    var blurredOutput: Allocation? = null
    var blur: ScriptIntrinsicBlur? = null
    try {
        script = RenderScript.create(context)
        input = Allocation.createFromBitmap(script, output)
        blurredOutput = Allocation.createTyped(script, input.type)
        blur = ScriptIntrinsicBlur.create(script, Element.U8_4(script))
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, so 24 is close to the strongest
        // blur it allows.
        blur.setRadius(24f)
        blur.setInput(input)
        blur.forEach(blurredOutput)
        blurredOutput.copyTo(output)
    } catch (_: Exception) {
        // Keep the quiet glass fallback if RenderScript is unavailable.
    } finally {
        // Runs whether or not the blur worked; each object left null was never created and is
        // skipped.
        blur?.destroy()
        blurredOutput?.destroy()
        input?.destroy()
        script?.destroy()
    }
    return output.asImageBitmap()
}
