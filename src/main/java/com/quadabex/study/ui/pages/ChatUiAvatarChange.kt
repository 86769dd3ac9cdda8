/*
 * Slider handler that rounds the value and clamps it to 28..48, updates the Compose int state,
 * then saves that same number via setChatAvatarSize.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import com.quadabex.study.util.SettingsStore
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

internal class ChatUiAvatarChange(

    private val settings: SettingsStore,

    private val avatarState: MutableIntState,

) : (Float) -> Unit {

    override fun invoke(value: Float): Unit = run {

        // Example: 50.2 rounds to 50 and clamps to 48.
        avatarState.intValue = value.roundToInt().coerceIn(28, 48)

        settings.setChatAvatarSize(avatarState.intValue)

    }

}
