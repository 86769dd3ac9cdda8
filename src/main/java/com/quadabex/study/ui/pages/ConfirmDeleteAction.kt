/*
 * Confirm handler for question deletion. It sets confirmDelete to false before starting any
 * coroutine, so the dialog closes at once. In the given scope it then soft-deletes the question on
 * the IO dispatcher and pops the back stack after the delete returns.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConfirmDeleteAction(private val scope: CoroutineScope, private val confirmDelete: MutableState<Boolean>, private val nav: NavHostController, private val repo: Repo, private val questionId: String) : Function0<Unit> {
    override fun invoke() {
        setConfirmDelete(this@ConfirmDeleteAction.confirmDelete, false)
        this@ConfirmDeleteAction.scope.launch {
            // Failures are ignored; the screen is left either way
            withContext(Dispatchers.IO) {
                runCatching {
                    this@ConfirmDeleteAction.repo.softDelete(this@ConfirmDeleteAction.questionId)
                }
            }
            this@ConfirmDeleteAction.nav.popBackStack()
        }
    }

}
