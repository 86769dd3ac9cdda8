/*
 * Starts a practice run from a finished generation task when invoked as a zero-argument callback.
 * The launched coroutine saves the task id to settings on the IO dispatcher, then marks it in both
 * openedTaskId and acknowledgedTaskId, releases waitingOwner, and navigates to the practice route
 * built from the task result. The shared startPending flag stops overlapping starts, and any
 * failure is shown through error.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.app
import com.quadabex.study.data.Repo
import com.quadabex.study.nav.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AutoStartPractice(
    private val generationTask: AiTaskSnapshot?,
    private val scope: CoroutineScope,
    private val startPending: MutableState<Boolean>,
    private val nav: NavHostController,
    private val repo: Repo,
    private val openedTaskId: MutableState<String>,
    private val acknowledgedTaskId: MutableState<String>,
    private val waitingOwner: String,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val task = this.generationTask ?: return
        // A start already in flight, an unfinished task or a blank result makes invoke do nothing.
        if (this.startPending.value || task.state != AiTaskState.DONE || task.result.isBlank()) {
            return
        }
        // This is set before launch, so a second invoke cannot start another run before the
        // coroutine finishes.
        this.startPending.value = true
        this.scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repo.settings.putString("learningContent.practiceStartedTask", task.id)
                }
                openedTaskId.value = task.id
                acknowledgedTaskId.value = task.id
                // Releasing the waiting owner is best effort; navigation proceeds regardless.
                runCatching { app.learningContent.release(waitingOwner) }
                nav.navigate(R.practiceRun(task.result))
            } catch (e: Exception) {
                error.value = "暂时无法开始答题，请稍后重试"
            } finally {
                // This clears on success and on failure, so a later invoke can retry.
                startPending.value = false
            }
        }
    }
}
