/*
 * Toggle callback that writes the new split-send value to the UI state and persists it under the
 * chatSplitSend key.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.util.SettingsStore

internal class ChatSplitSendHandler(
    private val settings: SettingsStore,
    private val splitSendState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        splitSendState.value = v
        settings.putBool("chatSplitSend", v)
    }
}
