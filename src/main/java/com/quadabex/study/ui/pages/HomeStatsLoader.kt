/*
 * Fills home page state from the repo: it requests five recent questions, then takes one snapshot
 * and copies its weekly added count, one mastery bucket and its streak into int states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

internal class HomeStatsLoader(
    private val repo: Repo,
    private val recent: MutableState<List<Question>>,
    private val addedWeek: MutableIntState,
    private val mastered: MutableIntState,
    private val streak: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        recent.value = repo.recentQuestions(5)
        val snap = repo.snapshot()
        addedWeek.intValue = snap.added7
        // The last mastery bucket is shown as "mastered"
        mastered.intValue = snap.masteryDist[4]
        streak.intValue = snap.streak
    }
}
