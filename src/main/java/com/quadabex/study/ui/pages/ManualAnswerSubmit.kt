/*
 * Submits manually typed answer text for a question. The dialog closes at once on the caller's
 * thread. A coroutine then saves the text as a new user answer off the main thread and pushes the
 * reloaded list into shared state. Every state holder is passed in, so these must be the same
 * MutableState objects the page reads.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 手动答案提交：文本非空时关闭弹窗，保存为 user 版本后刷新答案列表与首选答案。 */
class ManualAnswerSubmit(
    private val scope: CoroutineScope,
    private val manualText: MutableState<String>,
    private val manualOpen: MutableState<Boolean>,
    private val repo: Repo,
    private val questionId: String,
    private val answers: MutableState<List<AnswerRow>>,
    private val preferred: MutableState<AnswerRow?>,
    private val selectedVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val text = manualText.value.trim()
        // Empty or whitespace-only input does nothing and leaves the dialog open.
        if (text.isEmpty()) return
        manualOpen.value = false
        scope.launch {
            // The save and the re-read share one IO block, so the refreshed list already contains
            // the new row.
            val refreshed = withContext(Dispatchers.IO) {
                repo.saveAnswer(
                    questionId = questionId, source = "user", finalAnswer = text,
                    stepsJson = "[]", keyPointsJson = "[]", pitfallsJson = "[]",
                    confidence = "high",
                    status = "done"
                )
                repo.answers(questionId)
            }
            answers.value = refreshed
            // Picks the row flagged isPreferred, otherwise the first row; an empty list leaves
            // null.
            preferred.value = refreshed.firstOrNull { it.isPreferred } ?: refreshed.firstOrNull()
            // The selection resets to index 0 and the text clears only after the save and reload
            // succeed; if they throw, these lines never run and the typed text is kept.
            selectedVersion.intValue = 0
            manualText.value = ""
        }
    }
}
