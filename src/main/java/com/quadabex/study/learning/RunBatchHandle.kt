/*
 * Runs one AI refill batch for a content kind. Under the coordinator mutex it checks the batch is
 * still current and builds a request. It then calls the model without holding the lock, relocks,
 * rechecks and commits the parsed cards into the pool. Model or parse failures return an outcome
 * instead of throwing, while a failing commit restores the pool and rethrows.
 */
package com.quadabex.study.learning

import com.quadabex.study.ai.AiTaskHandle
import com.quadabex.study.ai.AiTaskOutcome
import com.quadabex.study.ai.Prompts
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class RunBatchHandle(
    private val kind: ContentKind,
    private val coordinator: LearningContentCoordinator,
    private val batch: LearningContentCoordinator.Batch,
    private val source: LearningContentCoordinator.SourceContext,
    private val epoch: Long
) {
    suspend fun invoke(handle: AiTaskHandle): AiTaskOutcome {
        handle.context.lowPriority = true
        val wanted = kind.batchSize
        val request = coordinator.mutex.withLock {
            // A stale batch makes check throw IllegalStateException before any model call.
            check(coordinator.isCurrent(batch)) { "内容批次已失效" }
            coordinator.status(kind, "正在准备小知识", active = true)
            // Ask for the batch while listing the latest 80 known questions to avoid repeats
            JSONObject(source.request.toString()).put("count", wanted).put(
                "avoid",
                JSONArray((coordinator.pool.snapshot().cards.map(KnowledgeCard::question) +
                    coordinator.pool.snapshot().slots.map { it.card.question }).takeLast(80))
            )
        }
        // Called outside the lock so other pool work is not held up while the model responds.
        val currentPrompt = coordinator.brain.knowledgeCards(request)
        if (!currentPrompt.ok) {
            // Falls back to code E1011 when none is given, and to a default note when the note is
            // blank.
            return AiTaskOutcome("0", currentPrompt.code ?: "E1011", currentPrompt.note.ifBlank { "本批内容未完成，可重试" })
        }
        val parsedJson = Prompts.extractJson(currentPrompt.text) ?: return AiTaskOutcome("0", "E1008", "本批内容格式不完整")
        val added = coordinator.mutex.withLock {
            // Checked again because the batch may have gone stale during the model call.
            check(coordinator.isCurrent(batch)) { "内容批次已失效" }
            // Taken before the commit so the catch below can restore it.
            val snapshot = coordinator.pool.snapshot()
            try {
                handle.commit {
                    AddCardsLocalCommitAction(coordinator, epoch, source, parsedJson, wanted).invoke()
                }.also {
                    // Publishes the new pool so state observers see the added cards.
                    coordinator._state.value = coordinator._state.value.copy(pool = coordinator.pool.snapshot())
                    coordinator.status(kind, "正在准备小知识（已补充 $it 条）", active = true)
                }
            } catch (e: Exception) {
                // Roll the pool back to its state before the commit
                coordinator.pool = ContentPool(snapshot)
                throw e
            }
        }
        return handle.complete(RepoTransactionRef(coordinator.repo), OutcomeAction(added))
    }
}
