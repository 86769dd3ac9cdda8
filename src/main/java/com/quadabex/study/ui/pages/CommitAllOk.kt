/*
 * Runs prepareAllAssets with the given context, mirroring its progress into a shared step counter,
 * and returns its result from a coroutine.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState

internal class CommitAllOk(
    private val context: Context,
    private val commitStep: MutableIntState,
) {
    // Yields null when preparing the assets throws.
    suspend operator fun invoke(): Boolean? =
        runCatching {
            // Progress is capped at total so the step counter never exceeds it.
            prepareAllAssets(context) { p, total ->
                commitStep.intValue = p.coerceAtMost(total)
            }
        }.getOrNull()
}
