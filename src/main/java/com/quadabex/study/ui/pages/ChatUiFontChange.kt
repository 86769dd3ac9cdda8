/*
 * Slider handler that rounds the value and clamps it to 13..20, updates the Compose int state,
 * then saves that number via setChatFontSize.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import com.quadabex.study.util.SettingsStore
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

internal class ChatUiFontChange(

    private val settings: SettingsStore,

    private val fontState: MutableIntState,

) : (Float) -> Unit {

    override fun invoke(value: Float): Unit = run {

        // Example: 12.4 rounds to 12 and clamps to 13.
        fontState.intValue = value.roundToInt().coerceIn(13, 20)

        settings.setChatFontSize(fontState.intValue)

    }

}
