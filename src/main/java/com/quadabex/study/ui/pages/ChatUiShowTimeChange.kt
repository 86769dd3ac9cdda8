/*
 * Switch handler that first sets the Compose state to checked, so readers recompose, then passes
 * the same value to setChatShowTime.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.util.SettingsStore

internal class ChatUiShowTimeChange(

    private val settings: SettingsStore,

    private val showTimeState: MutableState<Boolean>,

) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean): Unit = run {

        showTimeState.value = checked

        settings.setChatShowTime(checked)

    }

}
