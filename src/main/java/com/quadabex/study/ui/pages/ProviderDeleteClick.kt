/*
 * Moves from the menu to the delete confirmation by nulling the menu target and storing the
 * provider as deleteTarget; nothing is deleted here.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ProviderConfig

/** 删除菜单项点击：关闭菜单 → 弹出删除确认 */
class ProviderDeleteClick(private val p: ProviderConfig,
                          private val menuTarget: MutableState<ProviderConfig?>,
                          private val deleteTarget: MutableState<ProviderConfig?>) : () -> Unit {
    override fun invoke() {
        menuTarget.value = null
        deleteTarget.value = p
    }
}
