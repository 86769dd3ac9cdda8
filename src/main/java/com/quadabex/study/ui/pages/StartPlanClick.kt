/*
 * Packs a coroutine scope, two UI states, the repo and the nav controller into a no-argument click
 * handler. Each invoke hands all five, unchanged, to startPlan.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

/**
 * 点击开始复习计划。
 */
internal class StartPlanClick(
    private val scope: CoroutineScope,
    private val startingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val repo: Repo,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        startPlan(scope, startingState, errorState, repo, nav)
    }
}
