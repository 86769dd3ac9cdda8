/*
 * Lets the user save a draft despite a detected duplicate. It marks that draft as forced new,
 * closes the duplicate prompt, and then runs saveAll again with the same shared state holders.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController

import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

internal class ConfirmDuplicateSaveAction(
	private val forceNew: SnapshotStateMap<String, Boolean>,
	private val draftId: String,
	private val duplicate: MutableState<Pair<String, Question>?>,
	private val scope: CoroutineScope,
	private val saving: MutableState<Boolean>,
	private val pageStates: MutableState<Map<Int, OcrPageState>>,
	private val error: MutableState<String?>,
	private val boundaries: MutableState<List<BoundaryCandidate>>,
	private val context: Context,
	private val nav: NavHostController,
	private val forms: MutableState<List<OcrQuestionForm>>,
	private val repo: Repo,
	private val databaseGeneration: Long,
	private val batchId: String,
) : () -> Unit {
	override fun invoke() {
		// Set before saveAll runs, so the new save pass sees this draft marked while other drafts
		// keep their existing entries.
		forceNew[draftId] = true
		// Cleared first so the prompt closes. saveAll receives this same state, so it may set it
		// again.
		duplicate.value = null
		saveAll(scope, saving, pageStates, error, boundaries, forceNew, context, nav, forms, repo, duplicate, databaseGeneration, batchId)
	}
}
