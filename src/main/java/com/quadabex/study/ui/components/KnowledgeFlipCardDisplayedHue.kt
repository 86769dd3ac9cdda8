/*
 * Supplies a fresh float state holding a random hue in degrees, from zero up to but not including
 * 360.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import kotlin.random.Random

internal object KnowledgeFlipCardDisplayedHue : () -> MutableFloatState {
    override fun invoke(): MutableFloatState {
        return mutableFloatStateOf(Random.nextFloat() * 360f)
    }
}
