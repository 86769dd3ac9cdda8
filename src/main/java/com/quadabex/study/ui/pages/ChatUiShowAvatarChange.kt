/*
 * Switch handler that first sets the Compose state to checked, so readers recompose, then passes
 * the same value to setChatShowAvatar.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.util.SettingsStore

internal class ChatUiShowAvatarChange(

    private val settings: SettingsStore,

    private val showAvatarState: MutableState<Boolean>,

) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean): Unit = run {

        showAvatarState.value = checked

        settings.setChatShowAvatar(checked)

    }

}
