/*
 * Moves from the provider menu to the rename dialog. It clears the menu target, fills the rename
 * field with the provider's current display name, and then sets the rename target.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ProviderConfig

/** 重命名菜单项点击 */
class MenuRenameClick(private val p: ProviderConfig,
                      private val menuTarget: MutableState<ProviderConfig?>,
                      private val renameText: MutableState<String>,
                      private val renameTarget: MutableState<ProviderConfig?>) : () -> Unit {
    override fun invoke() {
        menuTarget.value = null
        // The text is filled before renameTarget is set, so it already holds the old name when the
        // target becomes non-null.
        renameText.value = p.displayName
        renameTarget.value = p
    }
}
