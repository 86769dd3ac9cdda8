package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** 进入导出页。 */
internal class NavigateExportAction(
    private val nav: NavHostController,
    private val showMore: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMore.value = false
        // navigate throws if no destination has the route "export".
        nav.navigate("export")
    }
}
