/*
 * Exposes an animatable's opacity as a function, so the value is read at each call rather than at
 * construction.
 */
package com.quadabex.study.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class KnowledgeFlipCardOpacityReader(
    private val opacity: Animatable<Float, AnimationVector1D>,
) : () -> Float {
    override fun invoke(): Float {
        return opacity.value
    }
}
