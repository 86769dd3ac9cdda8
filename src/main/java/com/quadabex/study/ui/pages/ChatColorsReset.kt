/*
 * Click callback that clears the saved chat colour JSON, marks that no custom colours remain, and
 * then shows a confirmation toast.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quadabex.study.util.SettingsStore

internal class ChatColorsReset(
    private val settings: SettingsStore,
    private val context: Context,
    private val hasColorsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        settings.setChatColorsJson("")
        hasColorsState.value = false
        toastMsg(context, "配色已恢复默认")
    }
}
