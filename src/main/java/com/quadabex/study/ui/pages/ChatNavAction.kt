/*
 * A no-argument callable that, each time it is invoked, navigates to the chat route built from its
 * fixed question id.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.nav.R

/** 跳题目对话页。 */
class ChatNavAction(
    private val nav: NavHostController,
    private val questionId: String,
) : () -> Unit {
    override fun invoke() { nav.navigate(R.chat(questionId)) }
}
