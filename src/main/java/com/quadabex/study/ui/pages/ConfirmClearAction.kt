/*
 * Two click handlers drive one confirmation flag. The first only raises the flag. The second
 * lowers it, then hands the trash list, repo, toast and tick to doClear on the given scope.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class ConfirmClearAction(
    private val confirmClear: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        confirmClear.value = true
    }

}

internal class ConfirmClearTrashAction(
    private val confirmClear: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val trash: MutableState<List<Question>>,
    private val repo: Repo,
    private val toast: MutableState<String>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Lowered before doClear runs, so the confirmation closes even if doClear throws.
        confirmClear.value = false
        scope.doClear(trash, repo, toast, tick)
    }
}
