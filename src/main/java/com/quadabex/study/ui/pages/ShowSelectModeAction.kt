/*
 * Closes the more panel and turns select mode on in one invoke; neither flag is read, so repeated
 * calls leave the same state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 进入多选模式：收起「更多」并开启多选。 */
internal class ShowSelectModeAction(
    private val showMore: MutableState<Boolean>,
    private val selectMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMore.value = false
        selectMode.value = true
    }
}
