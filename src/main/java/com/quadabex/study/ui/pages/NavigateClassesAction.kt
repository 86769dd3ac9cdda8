/*
 * Closes the more panel first, then navigates to the classes route.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** 跳到班级页。 */
internal class NavigateClassesAction(
    private val nav: NavHostController,
    private val showMore: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMore.value = false
        // The route string must match a destination registered in the nav graph, or navigate
        // throws IllegalArgumentException.
        nav.navigate("classes")
    }
}
