/*
 * Click callback that closes the hard-delete confirmation and then hands the held question to
 * doHardDelete on the given scope, along with the repo, toast and tick states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class ConfirmHardDeleteAction(
    private val question: Question,
    private val confirmHard: MutableState<Question?>,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val toast: MutableState<String>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the delete call, so the dialog closes even if that call throws.
        confirmHard.value = null
        scope.doHardDelete(repo, toast, tick, question)
    }
}
