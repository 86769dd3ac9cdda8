/*
 * Closes the more panel only when showMore was given, then navigates to the trash route; callers
 * outside the panel leave showMore null.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** 跳到回收站；从「更多」面板进入时先收起面板。 */
internal class NavigateTrashAction(
    private val nav: NavHostController,
    private val showMore: MutableState<Boolean>? = null,
) : () -> Unit {
    override fun invoke() {
        showMore?.value = false
        nav.navigate("trash")
    }
}
