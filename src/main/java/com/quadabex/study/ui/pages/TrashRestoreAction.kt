package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

/**
 * Binds one row's question, so each row's button restores only that question.
 */
internal class TrashRestoreAction(
    private val q: Question,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val toast: MutableState<String>,
    private val tick: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        doRestore(scope, repo, toast, tick, q)
    }

}
