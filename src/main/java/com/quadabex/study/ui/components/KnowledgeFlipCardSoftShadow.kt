/*
 * Draws a prebuilt shadow bitmap with its top-left corner shifted up and left by the inset, so it
 * starts outside the drawing origin.
 */
package com.quadabex.study.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class KnowledgeFlipCardSoftShadow(
    private val shadow: ImageBitmap,
    private val inset: Float,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawImage(shadow, topLeft = Offset(-inset, -inset))
    }
}
