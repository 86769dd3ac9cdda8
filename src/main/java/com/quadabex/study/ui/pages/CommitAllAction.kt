/*
 * Adapts commitAll into a no-argument callback. It supplies the scope, progress and error states,
 * and attaches navigation as the after step.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.nav.R
import kotlinx.coroutines.CoroutineScope

internal class CommitAllAction(
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val committing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val commitStep: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Navigation is handed to commitAll as after rather than run here, so commitAll decides
        // whether and when it happens.
        commitAll(
            scope,
            committing,
            error,
            context,
            commitStep,
            after = {
                nav.navigate(R.entry())
            },
        )
    }
}
