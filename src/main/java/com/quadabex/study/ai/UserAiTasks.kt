/*
 * Runs each user-facing AI request as a task started through AiTaskManager under an owner key such
 * as "chat:<sessionId>" or "solve:<questionId>". Most task bodies follow one pattern: store a
 * beforeSend check, call Brain, then on success persist inside handle.complete with
 * repo::aiTransaction after checking again that the source data is unchanged. Companion tasks can
 * pause for study-search consent by publishing the pending request on a per-owner StateFlow, which
 * callers read through consent. The flow is cleared once the decision arrives.
 */
package com.quadabex.study.ai

import com.quadabex.study.analysis.AnalysisScope
import com.quadabex.study.analysis.MistakeAnalysisStore
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.review.ConsentedStudySearch
import com.quadabex.study.review.ReviewAttemptStore
import com.quadabex.study.review.ReviewVariantEngine
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.review.StudyRetriever
import com.quadabex.study.semantic.LocalEmbedder
import com.quadabex.study.util.Img
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Starts the user-facing AI tasks (chat, companion, solve, judge, OCR, analysis, variants) through [AiTaskManager]. */
class UserAiTasks(
    val manager: AiTaskManager, private val repo: Repo, private val brain: Brain,
    private val embedder: LocalEmbedder,
    private val studyContext: (Set<String>) -> String,
) {
    /**
     * One consent flow per owner, created lazily by either consent or the companion search
     * callback, so the UI and the task share the same instance whichever runs first.
     */
    private val confirmations = ConcurrentHashMap<String, MutableStateFlow<TaskStudyConsent?>>()
    fun consent(owner: String): StateFlow<TaskStudyConsent?> =
        confirmations.getOrPut(owner) { MutableStateFlow(null) }

    /**
     * Compares against a fresh load rather than trusting the passed copy, so a deletion,
     * soft-deletion, stem edit or any other edit that bumps updatedAt throws and aborts the task.
     */
    private fun requireUnchanged(q: Question) {
        val now = repo.question(q.id)
        if (now == null || now.deletedAt != null || now.stem != q.stem || now.updatedAt != q.updatedAt)
            error("题目已修改或删除，请重新发起任务")
    }

    fun chat(
        q: Question, sessionId: String, history: List<AiMessage>, outgoing: String,
        newUserText: String?, answerSummary: String, quote: String? = null,
    ) = manager.start("chat:$sessionId", "chat", q.id, sessionId) { handle ->
        requireUnchanged(q)
        // Creates the user and placeholder assistant messages before streaming, so their ids exist
        // as artifacts while deltas arrive.
        prepareMessage(handle, sessionId, newUserText, quote)
        // Stored for the task context so the question is checked again at send time, not only at
        // task start.
        handle.context.beforeSend = { requireUnchanged(q) }
        val result = brain.chat(q, history, outgoing, answerSummary, onDelta = handle::append)
        // Failure carries empty text and defaults the code to E1011 when Brain gives none.
        if (!result.ok) AiTaskOutcome("", result.code ?: "E1011", result.note)
        else {
            // Streamed deltas win; the full result text is used only when nothing was streamed.
            if (handle.snapshot.text.isEmpty()) handle.replaceText(result.text)
            handle.complete(repo::aiTransaction) {
                // Checked again inside the transaction so an edit made while streaming prevents
                // the commit.
                requireUnchanged(q)
                AiTaskOutcome()
            }
        }
    }

    /**
     * In one commit: require the session, append the user message only when text is given, and
     * store the quote only alongside it. Then append an empty "streaming" assistant message whose
     * id, under messageId, later receives saved citations.
     */
    private fun prepareMessage(
        handle: AiTaskHandle,
        sid: String,
        user: String?,
        quote: String? = null,
    ) = handle.commit {
        repo.session(sid) ?: error("会话已删除")
        user?.let {
            handle.artifact("userMessageId", repo.appendMessage(sid, "user", it).id)
            quote?.let { q -> handle.artifact("quote", q) }
        }
        val msg = repo.appendMessage(sid, "assistant", "", status = "streaming")
        handle.artifact("messageId", msg.id)
    }

    fun companion(
        sessionId: String, history: List<AiMessage>, outgoing: String, newUserText: String?,
        citations: List<StudyCitation>, quote: String? = null,
        persona: PersonaCard = PersonaCard.DEFAULT,
    ) = manager.start("chat:$sessionId", "companion", sessionId = sessionId,
        artifacts = mapOf("persona" to persona.json())) { handle ->
        val owner = handle.snapshot.owner
        // A session without a personaId counts as "companion-default"; a mismatch throws before
        // any message is written.
        val storedPersona = repo.session(sessionId)?.personaId ?: "companion-default"
        if (storedPersona != persona.id) error("会话的人格已变化")
        prepareMessage(handle, sessionId, newUserText, quote)
        // High-risk input gets a fixed reply and a safety flag, with no model call. The user
        // message and placeholder were already created above.
        if (Prompts.riskOf(outgoing) == Prompts.Risk.L3) {
            handle.replaceText(
                "听起来你现在很难受。我只是学习助手，帮不了这样的时刻。" +
                    "建议现在就找一个你信任的大人聊聊——家长、老师，或者学校的心理老师。")
            handle.commit { repo.setSafetyFlag(sessionId) }
            return@start AiTaskOutcome()
        }
        val retrieval = ConsentedStudySearch(
            citations,
            { StudyRetriever(repo, embedder).search(it) },
            repo::question,
            { query, found ->
                val ctx = TaskStudyConsent(query, found)
                // Publishes the request, marks the task as waiting and suspends until the decision
                // resolves.
                val flow = confirmations.getOrPut(owner) { MutableStateFlow(null) }
                handle.waitingConfirmation(true)
                flow.value = ctx
                try {
                    ctx.decision.await()
                } finally {
                    // In finally, so cancellation or failure still clears the prompt and the
                    // waiting mark.
                    flow.value = null
                    handle.waitingConfirmation(false)
                }
            },
        )
        // Re-verifies the session and every citation sent so far before each send.
        handle.context.beforeSend = {
            if (repo.session(sessionId) == null) error("会话已删除")
            retrieval.sentCitations.forEach { requireUnchanged(it.question) }
        }
        // Records each revalidated citation's updatedAt, e.g. key "citation:42" with that
        // question's timestamp string.
        val initial = retrieval.revalidateInitial()
        initial.forEach {
            handle.artifact("citation:${it.question.id}", it.question.updatedAt.toString())
        }
        // With no initial citations the context is empty and studyContext is not called. Otherwise
        // it holds each citation's cloud text plus the study context when non-blank.
        val context = if (initial.isEmpty()) emptyList()
        else (initial.map { it.cloudText() } + listOfNotNull(
            studyContext(initial.map { it.question.id }.toSet()).takeIf(String::isNotBlank)))
        val result = brain.companion(context.isNotEmpty(), context, history, outgoing,
            persona = persona,
            studySearch = { query -> retrieval.execute(query).also {
                retrieval.sentCitations.forEach { item ->
                    handle.artifact("citation:${item.question.id}", item.question.updatedAt.toString())
                }
            } },
            onDelta = handle::append)
        if (!result.ok) AiTaskOutcome("", result.code ?: "E1011")
        else {
            if (handle.snapshot.text.isEmpty()) handle.replaceText(result.data ?: "")
            // Citations are rechecked and then saved against the assistant message in the same
            // transaction as completion.
            handle.complete(repo::aiTransaction) {
            retrieval.sentCitations.forEach { requireUnchanged(it.question) }
            handle.snapshot.artifacts["messageId"]?.let {
                repo.saveStudyCitations(it, retrieval.sentCitations)
            }
            AiTaskOutcome()
            }
        }
    }

    fun solve(q: Question) = manager.start("solve:${q.id}", "solve", q.id) { handle ->
        handle.context.beforeSend = { requireUnchanged(q) }
        val result = brain.solve(q, handle::append)
        // A missing payload is treated like failure, with code defaulting to E1008.
        if (!result.ok || result.data == null) AiTaskOutcome("", result.code ?: "E1008", result.message ?: "")
        else handle.complete(repo::aiTransaction) {
            requireUnchanged(q)
            // Stored with source "ai" only after the question passes the recheck.
            repo.saveAnswer(q.id, "ai", result.data.finalAnswer, result.data.stepsJson,
                result.data.keyPointsJson, result.data.pitfallsJson, result.data.confidence)
            AiTaskOutcome()
        }
    }

    /**
     * The owner key and the extra validate hook come from the caller; question is optional, so the
     * recheck runs only when one is given.
     */
    fun judge(owner: String, stem: String, standard: String, student: String,
              question: Question? = null, validate: () -> Unit = {}) =
        manager.start(owner, "judge", question?.id) { handle ->
            handle.artifact("student", student)
            handle.context.beforeSend = { validate(); question?.let(::requireUnchanged) }
            val result = brain.judge(stem, standard, student)
            // Runs validate and the recheck after Brain returns and before the result is
            // inspected, so stale input throws even on success. The verdict is only returned as
            // JSON, not persisted here.
            handle.commit { validate(); question?.let(::requireUnchanged) }
            if (!result.ok || result.data == null) AiTaskOutcome("", result.code ?: "E1008", result.message ?: "")
            else AiTaskOutcome(JSONObject()
                .put("correct", result.data.first).put("reason", result.data.second)
                .put("student", student).toString())
        }

    fun ocr(owner: String, path: String, index: Int, total: Int) =
        manager.start(owner, "ocr") { handle ->
        handle.artifact("path", path)
        // An unreadable image ends the task with E1009 before any model call.
        val image = Img.base64(path, 1600) ?: return@start AiTaskOutcome("", "E1009")
        val result = brain.ocrPage(image, "", index, total)
        if (!result.ok || result.data == null) AiTaskOutcome("", result.code ?: "E1008", result.message ?: "")
        else AiTaskOutcome(encodePage(result.data))
    }

    fun analyze(scope: AnalysisScope, expectedFingerprint: String) =
        manager.start(scope.owner, "analyze") { handle ->
        val store = MistakeAnalysisStore(repo)
        val current = store.load(scope)
        // The caller must pass the fingerprint it confirmed; any drift since then throws.
        if (current.fingerprint != expectedFingerprint)
            error("分析范围的数据已变化，请重新确认")
        val sample = current.sample
        // Fewer than three sampled questions is rejected with E1016.
        if (sample.size < 3) return@start AiTaskOutcome("", "E1016")
        handle.artifact("scope", scope.key)
        handle.artifact("sampleCount", sample.size.toString())
        // Before sending, each sampled question is checked and the whole scope is reloaded to
        // compare fingerprints again.
        handle.context.beforeSend = {
            sample.forEach(::requireUnchanged)
            if (store.load(scope).fingerprint != expectedFingerprint)
                error("题目或复习记录已变化，请重新确认")
        }
        val subjectName = repo.subject(scope.subjectId)?.name ?: "全部学科"
        // For example, 20 questions in scope with 8 sampled gives "…；范围20道，按补强优先级选取8道".
        val prompt = "$subjectName · ${scope.period}；范围${current.questions.size}道，" +
            "按补强优先级选取${sample.size}道"
        val result = brain.analyze(sample, prompt)
        // takeIf keeps data from a failed result from being used.
        val payload = result.data?.takeIf { result.ok }?.first
            ?: return@start AiTaskOutcome("", result.code ?: "E1008", result.message ?: "")
        handle.complete(repo::aiTransaction) {
            sample.forEach(::requireUnchanged)
            // Adds the counts (8 and 20 in the example) and analysisVersion 2 to the model's JSON
            // before saving the report under the confirmed fingerprint.
            payload.put("sampleCount", sample.size).put("scopeCount", current.questions.size)
                .put("analysisVersion", 2)
            AiTaskOutcome(repo.saveReport(
                scope.key, expectedFingerprint, payload.toString(), null, null, 0, 0,
            ))
        }
    }

    /**
     * The existing task's artifacts under the same key are passed in again, so a restart starts
     * from the earlier artifacts.
     */
    fun variant(session: String, q: Question) =
        manager.start(
            "variant:$session:${q.id}",
            "variant",
            q.id,
            artifacts = manager.observe("variant:$session:${q.id}").value?.artifacts.orEmpty(),
        ) { handle ->
        handle.context.beforeSend = { requireUnchanged(q) }
        // Generation runs outside the transaction; only the save and the question recheck run
        // inside it.
        val outcome = ReviewVariantEngine(repo, brain, embedder)
            .generate(q)
        handle.complete(repo::aiTransaction) {
            requireUnchanged(q)
            ReviewAttemptStore(repo.db).saveGenerated(session, q.id, outcome.json())
            AiTaskOutcome(outcome.json())
        }
    }

    companion object {
        /**
         * Serialises an OCR page to a JSON string; boundary enum names are lowercased and each
         * figure's box is nested as x, y, w, h.
         */
        fun encodePage(page: OcrPageResult) = JSONObject()
            .put("questions", JSONArray(page.questions.map { q ->
                JSONObject()
                    .put("number", q.number)
                    .put("stem", q.stem)
                    .put("options", JSONArray(q.optionsJson))
                    .put("boundaryBefore", q.boundaryBefore.name.lowercase())
                    .put("boundaryAfter", q.boundaryAfter.name.lowercase())
                    .put("confidence", q.confidence)
                    .put("subjectGuess", q.subjectGuess)
                    .put("kpGuess", JSONArray(q.kpGuess))
                    .put("diagrams", JSONArray(q.diagramsJson))
                    .put("figures", JSONArray(q.figures.map { figure ->
                        JSONObject().put("index", figure.index).put("desc", figure.description)
                            .put("bbox", JSONObject().put("x", figure.x).put("y", figure.y)
                                .put("w", figure.width).put("h", figure.height))
                    }))
            })).toString()
    }
}
