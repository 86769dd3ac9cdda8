/*
 * Click handler that flips the template list's expanded flag, so repeated clicks alternate between
 * open and closed.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 切换供应商模板列表的展开/收起
internal class ToggleTemplatesAction(
    private val showTemplates: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        showTemplates.value = !showTemplates.value
    }
}
