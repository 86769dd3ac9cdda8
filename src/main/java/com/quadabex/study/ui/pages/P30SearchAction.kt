/*
 * Runs a citation search on the IO dispatcher and publishes the results, a notice and a busy flag
 * to shared state. Busy is raised before launching and lowered in finally, so it resets after
 * success, failure or cancellation.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class P30SearchAction(
    private val scope: CoroutineScope,
    private val retrievalBusyState: MutableState<Boolean>,
    private val searchSelectionState: MutableState<Set<String>>,
    private val repo: Repo,
    private val searchTextState: MutableState<String>,
    private val searchResultsState: MutableState<List<StudyCitation>>,
    private val studyNoticeState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        retrievalBusyState.value = true
        scope.launch {
            try {
                // Old selections are cleared first because they refer to the previous results.
                searchSelectionState.value = emptySet()
                searchResultsState.value = withContext(Dispatchers.IO) {
                    searchCitations(repo, searchTextState)
                }
                // An empty string clears any earlier notice.
                studyNoticeState.value = if (searchResultsState.value.isEmpty()) "未找到相关错题" else ""
            } catch (e: CancellationException) {
                // Rethrowing lets cancellation stop the coroutine instead of showing the failure
                // notice.
                throw e
            } catch (e: Exception) {
                studyNoticeState.value = "检索失败，请重试"
            } finally {
                retrievalBusyState.value = false
            }
        }
    }
}
