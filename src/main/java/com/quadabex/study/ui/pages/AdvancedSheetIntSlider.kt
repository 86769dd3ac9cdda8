/*
 * Slider handler that stores the rounded, clamped value as sendDelaySec in a copy of the captured
 * advanced options sent to onChange.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.AdvancedOptions
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

internal class AdvancedSheetIntSlider(

    private val onChange: (AdvancedOptions) -> Unit,

    private val advanced: AdvancedOptions,

) : (Float) -> Unit {

    override fun invoke(value: Float) {

        // Example: 3.6 rounds to 4, 12.0 clamps to 10, and -1.2 clamps to 0.
        onChange(

            advanced.copy(

                sendDelaySec = value.roundToInt().coerceIn(0, 10)

            )

        )

    }

}
