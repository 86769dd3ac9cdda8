/*
 * Gathers study citations for a query, admitting new questions only after the user confirms them
 * and only while each still matches its live question record. Approved citations are kept by
 * question id and capped at ten, while refused or stale ones go into a declined set that later
 * searches skip. Call revalidateInitial before searching to drop seeded citations that have since
 * changed.
 */
package com.quadabex.study.review

import com.quadabex.study.data.Question
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class ConsentedStudySearch(
    initial: List<StudyCitation>,
    private val search: (String) -> List<StudyCitation>,
    private val currentQuestion: (String) -> Question?,
    private val confirm: suspend (String, List<StudyCitation>) -> Set<String>,
) {
    /**
     * Seeded citations count against the cap of ten, and associateBy keeps the last citation for a
     * repeated id.
     */
    private val approved = initial.take(10).associateBy { it.question.id }.toMutableMap()
    private val declined = mutableSetOf<String>()

    val sentCitations get() = approved.values.toList()

    fun revalidateInitial(): List<StudyCitation> {
        approved.filterNot { it.value.unchanged() }
            .forEach { (id, _) ->
                approved.remove(id)
                declined += id
            }
        return sentCitations
    }

    suspend fun execute(query: String): List<String> {
        coroutineContext.ensureActive()
        val results = search(query)
            .distinctBy { it.question.id }
            .take(5)
            .filter { it.question.id !in declined && it.unchanged() }
        val pending = results
            .filter { it.question.id !in approved }
            .take(10 - approved.size)
        if (pending.isNotEmpty()) {
            val accepted = confirm(query, pending)
                .intersect(pending.map { it.question.id }.toSet())
            coroutineContext.ensureActive()
            pending.forEach {
                val id = it.question.id
                // Rechecks after the suspension, because the question may have changed while
                // confirming; anything not accepted is declined and excluded from later searches.
                if (id in accepted && it.unchanged()) approved[id] = it else declined += id
            }
        }
        // Already approved hits are returned in search order too, but stale ones are omitted.
        return results
            .mapNotNull { approved[it.question.id]?.takeIf { c -> c.unchanged() }?.cloudText() }
    }

    private fun StudyCitation.unchanged() = currentQuestion(question.id).let {
        it != null
            && it.deletedAt == null
            && it.updatedAt == question.updatedAt
            && it.stem == question.stem
            && it.subjectId == question.subjectId
            && it.kpNames == question.kpNames
    }
}
