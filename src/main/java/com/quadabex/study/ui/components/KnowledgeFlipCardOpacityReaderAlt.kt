/*
 * Wraps an opacity animatable as a float supplier; each call returns the animation's current value
 * at that moment.
 */
package com.quadabex.study.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class KnowledgeFlipCardOpacityReaderAlt(
    private val opacity: Animatable<Float, AnimationVector1D>,
) : () -> Float {
    override fun invoke(): Float {
        return opacity.value
    }
}
