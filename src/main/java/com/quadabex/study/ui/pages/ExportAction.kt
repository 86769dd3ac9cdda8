/*
 * Bundles the feedback page's state holders into a callable with no arguments, so a button can
 * start an export without capturing each piece itself; every call forwards all nine fields to
 * exportFeedback in a fixed order.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Repo

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Runs the feedback export with the current form state. */
class ExportAction(private val scope: CoroutineScope, private val busyState: MutableState<Boolean>,
                   private val descState: MutableState<String>, private val errState: MutableState<String?>,
                   private val context: Context, private val repo: Repo,
                   private val typeState: MutableState<String>,
                   private val withDiagnosticsState: MutableState<Boolean>,
                   private val lastFileState: MutableState<File?>) : () -> Unit {
    /**
     * It passes the MutableState holders themselves, not their values, so exportFeedback sees what
     * the form holds when the export runs, not when this object was made.
     */
    override fun invoke() =
        exportFeedback(scope, busyState, descState, errState, context, repo, typeState, withDiagnosticsState, lastFileState)
}
