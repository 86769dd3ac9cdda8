/*
 * Slider handler that rounds the value and clamps it to 4..32, updates the Compose int state, then
 * saves that same number via setChatBubbleRadius.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import com.quadabex.study.util.SettingsStore
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

internal class ChatUiRadiusChange(

    private val settings: SettingsStore,

    private val radiusState: MutableIntState,

) : (Float) -> Unit {

    override fun invoke(value: Float): Unit = run {

        // Example: 15.5 rounds to 16, which is inside the range.
        radiusState.intValue = value.roundToInt().coerceIn(4, 32)

        settings.setChatBubbleRadius(radiusState.intValue)

    }

}
