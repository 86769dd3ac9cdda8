/*
 * Bundles the review screen's shared state holders, navigation controller, scope and repository
 * into a no-argument callback that passes them unchanged to p12ReviewScreenAdvance, so a button
 * can trigger advancing.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

internal class P12ReviewScreenNextAction(var index: MutableIntState, var questions: MutableState<List<Question>>, var nav: NavHostController, var scope: CoroutineScope, var finished: MutableState<Boolean>, var sid: MutableState<String>, var repo: Repo) : () -> Unit {
    override fun invoke() {
        p12ReviewScreenAdvance(index, questions, nav, scope, finished, sid, repo)
    }

}
