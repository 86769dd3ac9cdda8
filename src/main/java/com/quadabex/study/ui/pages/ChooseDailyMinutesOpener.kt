/*
 * No-argument callback that sets the shared chooseDailyMinutes flag to true; this class never sets
 * it back.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ChooseDailyMinutesOpener(private val chooseDailyMinutes: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chooseDailyMinutes.value = true
    }
}
