/*
 * Reads the review time settings, passes them to the repo to get a review queue count, and writes
 * that count and whether a provider exists into Compose state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo

internal class HomeDueCountLoader(
    private val repo: Repo,
    private val dueCount: MutableIntState,
    private val hasAi: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val dailyMin = repo.settings.getDailyReviewMinutes()
        val avgSec = repo.settings.getAvgSecondsPerQuestion(75)
        dueCount.intValue = repo.reviewQueueCount(dailyMin, avgSec)
        hasAi.value = repo.hasProvider()
    }
}
