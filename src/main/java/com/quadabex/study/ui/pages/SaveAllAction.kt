/*
 * Packages the save-all button's callback. It captures the coroutine scope, shared UI states,
 * navigation, repository, database generation and batch id, and forwards them unchanged to saveAll
 * on each click. The holder does no work of its own, so saving, duplicate and error handling all
 * happen inside saveAll.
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

/** 保存全部按钮回调。 */
internal class SaveAllAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val pageStates: MutableState<Map<Int, OcrPageState>>,
    private val error: MutableState<String?>,
    private val boundaries: MutableState<List<BoundaryCandidate>>,
    private val forceNew: SnapshotStateMap<String, Boolean>,
    private val context: Context,
    private val nav: NavHostController,
    private val forms: MutableState<List<OcrQuestionForm>>,
    private val repo: Repo,
    private val duplicate: MutableState<Pair<String, Question>?>,
    private val databaseGeneration: Long,
    private val batchId: String
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed positionally, in saveAll's parameter order.
        saveAll(
            scope, saving, pageStates, error, boundaries, forceNew, context, nav,
            forms, repo, duplicate, databaseGeneration, batchId
        )
    }
}
