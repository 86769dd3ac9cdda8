/*
 * Builds the lazy-list content of an analysis page from one overview and a group of shared Compose
 * states. An instance is passed wherever a LazyListScope builder is expected. invoke first emits
 * an optional dismissible message, then the items for the current tab: 0 for recommendations, 1
 * for classification and any other value for progress. It always ends with a footer. Card
 * callbacks write back into the same states (selected, dismissed and confirmation), so the
 * surrounding screen reacts to the user's choices.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.analysis.AnalysisKind
import com.quadabex.study.analysis.AnalysisOverview
import com.quadabex.study.analysis.AnalysisReport
import com.quadabex.study.analysis.AnalysisScope
import com.quadabex.study.analysis.AnalysisSignal

internal class P17ListContent(
    private val overview: AnalysisOverview,
    private val message: MutableState<String?>,
    private val tab: MutableIntState,
    private val selected: MutableState<AnalysisSignal?>,
    private val dismissed: MutableState<Set<String>>,
    private val hiddenOpen: MutableState<Boolean>,
    private val running: Boolean,
    private val task: AiTaskSnapshot?,
    private val report: MutableState<AnalysisReport?>,
    private val hasAi: MutableState<Boolean?>,
    private val nav: NavHostController,
    private val confirmation: MutableState<AnalysisOverview?>,
    private val causeView: MutableState<Boolean>,
    private val scope: AnalysisScope,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
    // Reading the message once into a local gives the item a fixed non-null text; dismissing sets
    // the state to null, so the next pass leaves the item out.
    val visibleMessage = message.value
    if (visibleMessage != null) {
        lazyColumn.item(key = "message") {
            Message(
                text = visibleMessage,
                onDismiss = { message.value = null },
            )
        }
    }
    when (tab.intValue) {
        0 -> {
            lazyColumn.item(key = "overview") {
                InsightOverview(overview)
            }
            // The top recommendation is rendered on its own here, which is why the card list below
            // starts from drop(1).
            lazyColumn.item(key = "first") {
                firstRecommendation(
                    overview = overview,
                    selected = selected,
                    dismissed = dismissed,
                )
            }
            lazyColumn.item(key = "heading") {
                ListPageSectionHeader("visible recommendations")
            }
            // Each card here is keyed by signal id. Hiding a card only adds its id to the shared
            // dismissed set; if that id belongs to one of the overview's signals, the hidden
            // section below appears.
            lazyColumn.items(
                overview.recommendations.drop(1),
                key = { signal -> signal.id },
            ) { signal ->
                RecommendationCard(
                    signal = signal,
                    dismissed = false,
                    hidden = false,
                    onOpen = { selected.value = signal },
                    onHide = { dismissed.value = dismissed.value + signal.id },
                )
            }
            // With exactly one recommendation, drop(1) leaves the card list empty, so a hint fills
            // the gap; zero, two or more recommendations show no hint.
            if (overview.recommendations.size == 1) {
                lazyColumn.item(key = "one") {
                    OneRecommendationHint()
                }
            }
            // Offer the hidden section only when at least one signal was dismissed.
            if (overview.signals.any { signal -> signal.id in dismissed.value }) {
                lazyColumn.item(key = "hidden") {
                    HiddenRecommendations(
                        open = hiddenOpen,
                    )
                }
            }
            // Analyze does not start anything directly: it stores the overview in confirmation.
            // Opening a report selects the first signal whose id is the fixed AI report id or the
            // given id. If none matches, a signal is built from that id and the loaded report's
            // creation time, which is null when no report is loaded.
            lazyColumn.item(key = "ai") {
                AiPanel(
                    overview = overview,
                    running = running,
                    task = task,
                    report = report,
                    hasAi = hasAi,
                    onOpenAi = AiNavAction(nav),
                    onAnalyze = { confirmation.value = overview },
                    onOpenReport = { id ->
                        selected.value = overview.signals.firstOrNull { signal ->
                            signal.id == AnalysisIds.SIGNAL_AI_REPORT || signal.id == id
                        } ?: aiReportSignal(id, report.value?.createdAt)
                    },
                )
            }
        }
        1 -> {
            lazyColumn.item(key = "mode") {
                ClassificationMode(
                    causeView = causeView,
                )
            }
            lazyColumn.item(key = "coverage") {
                OverviewList(overview, causeView)
            }
            // In cause view only CAUSE signals pass the filter, and otherwise only KNOWLEDGE ones;
            // for example, signals of kinds CAUSE, KNOWLEDGE and UNCLASSIFIED leave just the CAUSE
            // one in cause view.
            val visible = overview.signals.filter { signal ->
                signal.kind == if (causeView.value) {
                    AnalysisKind.CAUSE
                } else {
                    AnalysisKind.KNOWLEDGE
                }
            }
            // The empty note depends only on this filtered list, so in knowledge view it can
            // appear above unclassified cards.
            if (visible.isEmpty()) {
                lazyColumn.item(key = "missing") {
                    ClassificationEmpty(causeView)
                }
            }
            lazyColumn.items(
                visible,
                key = { signal -> signal.scopeKey() },
            ) { signal ->
                TransparentSignalCard(
                    signal = signal,
                    onOpen = { selected.value = signal },
                )
            }
            // Unclassified signals are listed only in knowledge view. The "others:" prefix keeps
            // their keys apart from the plain scopeKey keys above, because keys must be unique
            // across the whole lazy list.
            if (!causeView.value) {
                val others = overview.signals.filter { signal ->
                    signal.kind == AnalysisKind.UNCLASSIFIED
                }
                lazyColumn.items(
                    others,
                    key = { signal -> "others:${signal.scopeKey()}" },
                ) { signal ->
                    TransparentSignalCard(
                        signal = signal,
                        onOpen = { selected.value = signal },
                    )
                }
            }
        }
        else -> {
            // Any tab value other than 0 or 1, such as 2 or a negative number, lands in this
            // progress branch.
            lazyColumn.item(key = "progress") {
                ProgressPanel(overview)
            }
            lazyColumn.item(key = "chart") {
                ProgressChart(overview)
            }
            lazyColumn.item(key = "samples") {
                SamplesHint()
            }
            lazyColumn.item(key = "do") {
                AdjustActions(nav)
            }
        }
    }

    // The footer is added after every tab's items.
    lazyColumn.item(key = "basis") {
        InsightFooter(scope, overview)
    }
}
}
