/*
 * A click callback for one search result. It passes the current keyword to rememberKeyword, then
 * navigates to the route built from the question's id.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.nav.R
import kotlinx.coroutines.CoroutineScope

internal data class OpenQuestionAction(
    private val nav: NavHostController,
    private val question: Question,
    private val keyword: MutableState<String>,
    private val scope: CoroutineScope,
    private val history: MutableState<List<String>>,
    private val repo: Repo,
) : () -> Unit {

    override fun invoke() {
        // The keyword is read at click time rather than at construction, so the latest typed text
        // is passed along.
        rememberKeyword(scope, history, repo, keyword.value)
        nav.navigate(R.detail(question.id))
    }
}
