/*
 * Sets showMore to false; calling it while the panel is already closed changes nothing.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 收起「更多」面板。 */
internal class HideMoreAction(private val showMore: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMore.value = false }
}
