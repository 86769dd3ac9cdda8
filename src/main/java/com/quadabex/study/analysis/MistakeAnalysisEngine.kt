/*
 * Turns questions, knowledge links and attempts into an analysis overview for one scope at one
 * moment. build narrows all three inputs to the scope, derives each question's effective mastery
 * and window failures, then passes groups of question ids to buildSignal for ordering, a priority
 * and a reason. The sorted signals become a focus list and are paired with buildAccuracy figures,
 * a fourteen-entry daily series, samples and a digest of the inputs. The object holds no state.
 */
package com.quadabex.study.analysis

import com.quadabex.study.data.Question

object MistakeAnalysisEngine {
    /**
     * Now caps every timestamp used, so records dated after it are ignored.
     */
    fun build(
        questions: List<Question>,
        knowledge: List<AnalysisKnowledge>,
        attempts: List<AnalysisAttempt>,
        scope: AnalysisScope,
        now: Long = System.currentTimeMillis(),
        /** Signal ids left out of the focus list. */
        dismissed: Set<String> = emptySet(),
    ): AnalysisOverview {
        val since = scope.since(now)
        // Questions attempted inside the window stay in scope even when created before it.
        val activeIds = attempts.filter { it.at in since..now }.map { it.questionId }.toHashSet()
        // distinctBy keeps the first copy of a repeated id, and sorting by id fixes the order used
        // by grouping and the digest.
        val scopedBase = questions.asSequence()
            .filter { it.deletedAt == null }
            .filter { it.createdAt <= now }
            .filter { scope.subjectId.isEmpty() || it.subjectId == scope.subjectId }
            .filter {
                // Zero days keeps every question regardless of dates.
                scope.days == 0 || it.createdAt >= since || it.id in activeIds
            }
            .distinctBy { it.id }
            .sortedBy { it.id }
            .toList()
        val scopedQuestions = scopedBase
        val scopedQuestionById = scopedQuestions.associateBy { it.id }
        // attemptRows keeps the history up to now for accuracy and the digest; windowAttempts
        // serves only failure counts.
        val attemptRows = attempts.filter { it.questionId in scopedQuestionById && it.at <= now }
        val windowAttempts = attemptRows.filter { it.at >= since }
        // A knowledge row survives only when its subject matches its question's, and a repeated
        // question-knowledge pair counts once.
        val scopedKnowledge = knowledge.asSequence()
            .filter { scopedQuestionById[it.questionId]?.subjectId == it.subjectId }
            .distinctBy { it.questionId to it.id }
            .toList()
        val knowledgeByQuestion = scopedKnowledge.groupBy { it.questionId }
        // Effective mastery is the lowest linked value, a row without mastery using the question's
        // own: question 3 with rows 2 and null gives 2, and no rows gives 3.
        val mastery = scopedQuestions.associate { q ->
            val knowledgeFloor = knowledgeByQuestion[q.id]?.map { it.mastery ?: q.mastery }?.minOrNull()
            q.id to (knowledgeFloor ?: q.mastery)
        }
        val failureCounts = windowAttempts.filter { it.correct == false }
            .groupingBy { it.questionId }
            .eachCount()
        val signals = mutableListOf<AnalysisSignal>()

        // Signal mastery comes from the rows' non-null values, or from buildSignal's per-question
        // minimum when none exist.
        scopedKnowledge.groupBy { it.subjectId to it.id }.forEach { (key, rows) ->
            val first = rows.first()
            signals += buildSignal(
                failureCounts, scopedQuestionById, mastery,
                "kp:${key.first}:${key.second}", first.title,
                scopedQuestionById.getValue(first.questionId).subjectName,
                AnalysisKind.KNOWLEDGE, rows.map { it.questionId },
                rows.mapNotNull { it.mastery }.minOrNull(),
            ).copy(knowledgeId = first.id)
        }
        // A question joins each distinct non-blank cause once, so a cause signal gathers every
        // question in the subject sharing that name.
        scopedQuestions
            .flatMap { q -> q.causeNames.filter { it.isNotBlank() }.distinct().map { (q.subjectId to it) to q } }
            .groupBy({ it.first }, { it.second })
            .forEach { (key, rows) ->
                signals += buildSignal(
                    failureCounts, scopedQuestionById, mastery,
                    "cause:${key.first}:${digest(key.second)}", key.second,
                    rows.first().subjectName, AnalysisKind.CAUSE, rows.map { it.id },
                )
            }
        // Empty groups add no signal, so buildSignal never gets an empty id list here.
        scopedQuestions.groupBy { it.subjectId }.forEach { (subjectId, rows) ->
            rows.filter { it.wrongCount >= 2 }
                .takeIf { it.isNotEmpty() }
                ?.let {
                    signals += buildSignal(
                        failureCounts, scopedQuestionById, mastery,
                        "repeat:$subjectId", "反复出错的题", rows.first().subjectName,
                        AnalysisKind.REPEATED, it.map { q -> q.id },
                    )
                }
            rows.filter { it.id !in knowledgeByQuestion.keys }
                .takeIf { it.isNotEmpty() }
                ?.let {
                    signals += buildSignal(
                        failureCounts, scopedQuestionById, mastery,
                        "unclassified:$subjectId", "待梳理的题", rows.first().subjectName,
                        AnalysisKind.UNCLASSIFIED, it.map { q -> q.id },
                    )
                }
        }
        val sortedSignals = signals.sortedWith(
            compareByDescending<AnalysisSignal> { it.priority }.thenBy { it.id },
        )
        val focus = sortedSignals.filter {
            // Dismissed signals remain in the full list; focus also drops signals at mastery 3 or
            // more with no window failures.
            it.id !in dismissed && (it.mastery < 3 || it.failures > 0)
        }
        // Oldest first; the last span ends at now + 1 so attempts made exactly at now count.
        val days = (-13..0).map { offset ->
            val start = dayOffset(now, offset)
            val end = dayOffset(now, offset + 1).coerceAtMost(now + 1)
            buildAccuracy(attemptRows, start, end).let {
                AnalysisDay(start, it.correct, it.wrong)
            }
        }
        // Focus questions lead in ranked order, then the rest by most wrong, newest, then id,
        // capped at 120.
        val sampleIds = (
            focus.flatMap { it.questionIds } +
                scopedQuestions
                    .sortedWith(compareByDescending<Question> { it.wrongCount }.thenByDescending { it.createdAt }.thenBy { it.id })
                    .map { it.id }
            ).distinct().take(120)
        // Sorted records joined with the unit separator give equal text, and so an equal digest,
        // for equal inputs.
        val sourceText = buildString {
            append(scope.key)
            scopedQuestions.forEach {
                append('\n').append(
                    listOf(it.id, it.updatedAt, it.stemPlain, it.subjectId, it.wrongCount, mastery[it.id], it.causeNames.sorted().joinToString("|"))
                        .joinToString("\u001f"),
                )
            }
            scopedKnowledge.sortedBy { "${it.questionId}:${it.id}" }.forEach { append('\n').append(it.toString()) }
            attemptRows.sortedWith(compareBy<AnalysisAttempt> { it.at }.thenBy { it.questionId }.thenBy { it.toString() })
                .forEach { append('\n').append(it.toString()) }
            append("\nsample:").append(sampleIds.joinToString(","))
        }
        // An independent attempt at any time up to now counts, not only inside the window.
        val independentAttempted = attemptRows.filter { it.independent }.map { it.questionId }.toHashSet()
        val questionsWithMastery = scopedQuestions.map { it.copy(mastery = mastery.getValue(it.id)) }
        val questionsWithMasteryById = questionsWithMastery.associateBy { it.id }
        return AnalysisOverview(
            scope,
            questionsWithMastery,
            sortedSignals,
            focus,
            scopedQuestions.count { it.wrongCount >= 2 },
            scopedQuestions.count { it.id !in independentAttempted && mastery.getValue(it.id) < 3 },
            // Questions without any non-blank cause
            scopedQuestions.count { it.causeNames.none(String::isNotBlank) },
            // Questions without linked knowledge
            scopedQuestions.count { it.id !in knowledgeByQuestion.keys },
            buildAccuracy(attemptRows, dayOffset(now, -6), now + 1),
            buildAccuracy(attemptRows, dayOffset(now, -13), dayOffset(now, -6)),
            days,
            digest(sourceText),
            sampleIds.map { id -> questionsWithMasteryById.getValue(id) },
        )
    }

    /**
     * Ids come out ordered by window failures, then total wrong count, then id.
     */
    private fun buildSignal(
        failures: Map<String, Int>,
        questions: Map<String, Question>,
        mastery: Map<String, Int>,
        id: String,
        title: String,
        subjectName: String,
        kind: AnalysisKind,
        ids: List<String>,
        explicitMastery: Int? = null,
    ): AnalysisSignal {
        val unique = ids.distinct().sortedWith(
            compareByDescending<String> { failures[it] ?: 0 }
                .thenByDescending { questions.getValue(it).wrongCount }
                .thenBy { it },
        )
        val repeated = unique.count { questions.getValue(it).wrongCount >= 2 }
        val recentFailures = unique.sumOf { failures[it] ?: 0 }
        val signalMastery = explicitMastery ?: unique.minOf { mastery.getValue(it) }
        // Each term is capped, mastery clamped to 0..4: mastery 1, 2 repeats, 3 failures, 4
        // questions, knowledge kind gives 36 + 10 + 24 + 4 + 15 = 89.
        val priority = (4 - signalMastery.coerceIn(0, 4)) * 12 +
            repeated.coerceAtMost(10) * 5 + recentFailures.coerceAtMost(10) * 8 +
            unique.size.coerceAtMost(10) + if (kind == AnalysisKind.KNOWLEDGE) 15 else 0
        // The first true condition wins, so failures outrank repeats, then mastery 3 or more, then
        // the unclassified kind.
        val reason = when {
            recentFailures > 0 -> "本范围复习中有 $recentFailures 次未答对"
            repeated > 0 -> "$repeated 道题累计出错至少2次"
            signalMastery >= 3 -> "已有较稳定的掌握记录"
            kind == AnalysisKind.UNCLASSIFIED -> "尚未关联可信知识点"
            else -> "掌握记录仍需通过作答验证"
        }
        return AnalysisSignal(id, title, subjectName, kind, unique, repeated, recentFailures, signalMastery, priority, reason)
    }

    private fun buildAccuracy(rows: List<AnalysisAttempt>, from: Long, to: Long): AnalysisAccuracy {
        // The range is half-open, so adjacent spans share no attempt; a null result counts as
        // neither correct nor wrong.
        val window = rows.filter { it.at in from until to && it.independent }
        return AnalysisAccuracy(window.count { it.correct == true }, window.count { it.correct == false })
    }
}
