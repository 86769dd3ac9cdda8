/*
 * Yields zero when reduced is set, otherwise the animated rotation minus 180, so an animated 180
 * gives 0 and 360 gives 180.
 */
package com.quadabex.study.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class KnowledgeFlipCardRotationDegrees(
    private val reduced: Boolean,
    private val rotation: Animatable<Float, AnimationVector1D>,
) : () -> Float {
    override fun invoke(): Float {
        return if (reduced) 0f else rotation.value - 180f
    }
}
