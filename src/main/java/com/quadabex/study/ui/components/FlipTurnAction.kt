/*
 * Runs one card flip per tap: it hides the current face by fading out or rotating to 90°, suspends
 * on turn for the next slot, then reveals that slot by fading in or rotating to 180°. Only after
 * the reveal finishes does it copy the incoming slot and hue into displayed. The turning flag
 * blocks re-entry for the whole flip. A finally block always clears the flag and resets rotation
 * and opacity.
 */
package com.quadabex.study.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.quadabex.study.learning.ContentSlot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FlipTurnAction(
    private val canAdvance: Boolean,
    private val scope: CoroutineScope,
    private val turning: MutableState<Boolean>,
    private val displayed: MutableState<ContentSlot>,
    private val incoming: MutableState<ContentSlot>,
    private val displayedHue: MutableFloatState,
    private val incomingHue: MutableFloatState,
    private val reduced: Boolean,
    private val opacity: Animatable<Float, AnimationVector1D>,
    private val rotation: Animatable<Float, AnimationVector1D>,
    private val turn: State<suspend () -> ContentSlot>,
    private val colorCardId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Ignore taps while a flip runs, and also when the answer is already shown but advancing
        // isn't allowed.
        if (turning.value || (displayed.value.answerShown && !canAdvance)) {
            return
        }

        // Seed incoming with the current slot and hue, so anything reading incoming sees the
        // current content until turn returns.
        incoming.value = displayed.value
        incomingHue.floatValue = displayedHue.floatValue
        turning.value = true
        scope.launch {
            try {
                if (reduced) opacity.animateTo(0f, tween(durationMillis = 60))
                else rotation.animateTo(90f, tween(220, easing = FastOutLinearInEasing))
                // turn is read through State at call time, so the latest lambda runs; it suspends
                // until the next slot is ready.
                val slot = turn.value()
                // Keep the hue when the same card comes back, otherwise move on to the next one
                val nextHue = if (slot.card.id == displayed.value.card.id) {
                    displayedHue.floatValue
                } else {
                    nextCardHue(displayedHue.floatValue)
                }
                incomingHue.floatValue = nextHue
                incoming.value = slot
                if (reduced) {
                    // Reduced motion skips the rotation, so the angle jumps straight to its end
                    // value before the fade-in.
                    rotation.snapTo(180f)
                    opacity.animateTo(1f, tween(durationMillis = 60))
                } else rotation.animateTo(180f, tween(260, easing = LinearOutSlowInEasing))
                // Reached only if the reveal completes; if the coroutine is cancelled or turn
                // throws, displayed keeps the old slot.
                displayed.value = incoming.value
                displayedHue.floatValue = incomingHue.floatValue
                colorCardId.value = incoming.value.card.id
            } finally {
                // NonCancellable lets the reset run even after cancellation; otherwise turning
                // could stay true and block every later tap.
                withContext(NonCancellable) {
                    rotation.snapTo(0f)
                    opacity.snapTo(1f)
                    turning.value = false
                }
            }
        }
    }
}
