/*
 * Loads what the memory screen shows in one suspend pass: the semantic summary, the memory cards,
 * the suggestions and the cluster candidates for up to 1000 questions. Each result is written to
 * its own state in turn, so the states fill one after another rather than all at once.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.app
import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemorySuggestion
import com.quadabex.study.semantic.ClusterCandidate
import kotlinx.coroutines.CoroutineScope

internal class MemoryScreenLoader(
    private val engine: MemoryEngine,
    private val semanticSummary: MutableState<String>,
    private val cards: MutableState<List<MemoryCard>>,
    private val suggestions: MutableState<List<MemorySuggestion>>,
    private val candidates: MutableState<List<Pair<String, List<ClusterCandidate>>>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        setSemanticSummary(semanticSummary, app.learning.semanticSummary())
        setCards(cards, engine.cards(true, null))
        setSuggestions(suggestions, engine.suggestions())
        // Each returned question is then queried for candidates one at a time. For example, three
        // questions where one has no candidates give a list of two qid-to-candidates pairs.
        val questions = app.repo.questionsForAnalysis(limit = 1000)
        // Keep only questions that have at least one cluster candidate
        setCandidates(
            candidates,
            questions.mapNotNull { question ->
                app.repo.clusters.candidates(question.id).takeIf { items -> items.isNotEmpty() }
                    ?.let { items -> question.id to items }
            }
        )
    }
}
