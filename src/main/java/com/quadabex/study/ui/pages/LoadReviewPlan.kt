/*
 * Fills the review page's state holders in a fixed order. It reads three settings, builds today's
 * queue from them, and derives the planned count and the due list. It then adds a filtered preview
 * list and any unfinished session.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.ReviewQueueItem
import com.quadabex.study.data.ReviewSessionRow
import com.quadabex.study.util.SettingsStore

internal suspend fun loadReviewPlan(
    settings: SettingsStore,
    repo: Repo,
    budgetMinutesState: MutableIntState,
    avgSecState: MutableIntState,
    maxPerClassState: MutableIntState,
    queueState: MutableState<List<ReviewQueueItem>>,
    plannedCountState: MutableIntState,
    dueState: MutableState<List<Question>>,
    futureState: MutableState<List<Question>>,
    unfinishedState: MutableState<ReviewSessionRow?>,
) {
    // The settings must be written first, because both queue calls below read them back from these
    // states rather than from locals.
    budgetMinutesState.intValue = settings.getDailyReviewMinutes()
    avgSecState.intValue = settings.getAvgSecondsPerQuestion(75)
    maxPerClassState.intValue = settings.getMaxPerClassPerDay(3)

    queueState.value = repo.reviewQueue(budgetMinutesState.intValue, maxPerClassState.intValue, avgSecState.intValue)
    plannedCountState.intValue = queueState.value.size
    dueState.value = queueState.value.map { it.question }
    // 以 0 分钟预算预览其余题目, 并去掉已在今日队列中的题。
    val dueIds = dueState.value.map { it.id }.toSet()
    // Example: today's queue holds ids 4 and 7 and the preview returns 4, 7 and 9, so future ends
    // up holding only question 9.
    futureState.value =
        repo.reviewQueue(0, maxPerClassState.intValue, avgSecState.intValue, true, true)
            .map { it.question }
            .filter { it.id !in dueIds }
    unfinishedState.value = repo.unfinishedReviewSession()
}
