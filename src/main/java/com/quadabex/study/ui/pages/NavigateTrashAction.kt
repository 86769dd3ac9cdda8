package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** 跳到回收站。 */
internal class NavigateTrashAction(
    private val nav: NavHostController,
    private val showMore: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMore.value = false
        // navigate throws if no destination has the route "trash".
        nav.navigate("trash")
    }
}

/**
 * Navigates to "trash"; the route must exist in the graph, or navigate throws.
 */
internal class OpenTrashAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("trash") }
}
