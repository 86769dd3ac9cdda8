/*
 * Gives the card's angle: the live animated rotation only during a full-motion flip, otherwise 0f,
 * so idle or reduced-motion cards never look rotated.
 */
package com.quadabex.study.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal class RotationValue(
    private val reduced: Boolean,
    private val rotation: Animatable<Float, AnimationVector1D>,
    private val turning: MutableState<Boolean>
) : () -> Float {
    override fun invoke(): Float = if (turning.value && !reduced) rotation.value else 0f
}
