/*
 * Wraps buildFeedbackZip so that any exception becomes a failed Result instead of propagating, and
 * reads the form state only when called.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Repo

import java.io.File

suspend fun buildFeedbackZipResult(context: Context, repo: Repo,
                                   typeState: MutableState<String>, descState: MutableState<String>,
                                   withDiagnosticsState: MutableState<Boolean>): Result<File> =
    runCatching {
        // The description is trimmed before packaging, while the type and the diagnostics flag
        // pass through unchanged.
        buildFeedbackZip(context, repo, typeState.value, descState.value.trim(),
            withDiagnosticsState.value)
    }
