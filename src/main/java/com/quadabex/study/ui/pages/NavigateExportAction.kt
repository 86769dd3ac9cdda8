package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * 进入导出页；从「更多」面板进入时先收起面板。
 * Each call pushes "export"; repeated taps can stack duplicate entries.
 */
internal class NavigateExportAction(
    private val nav: NavHostController,
    private val showMore: MutableState<Boolean>? = null,
) : () -> Unit {
    override fun invoke() {
        showMore?.value = false
        // navigate throws if no destination has the route "export".
        nav.navigate("export")
    }
}
