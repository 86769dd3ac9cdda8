/*
 * Generate-button callback that hands all practice-scope state, the repository and the AI brain to
 * P14PracticeScopeScreenCreateSet. It has no logic of its own and only forwards what it captured
 * at construction. presetRef and generationTask are fixed values taken when the callback is built.
 * The MutableState and MutableIntState holders are shared references, so the callee sees the
 * selections as they stand at click time.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.ai.Brain
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject
import com.quadabex.study.data.WeakPoint

internal class PracticeScopeGenerate(
    private val presetRef: String,
    private val generationTask: AiTaskSnapshot?,
    private val subjects: MutableState<List<Subject>>,
    private val cascade: MutableState<PracticeCascadeState>,
    private val types: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val allKps: MutableState<List<Kp>>,
    private val weakPoints: MutableState<List<WeakPoint>>,
    private val selectedWpIds: MutableState<Set<String>>,
    private val selectedCauseTitles: MutableState<Set<String>>,
    private val count: MutableIntState,
    private val difficultyIdx: MutableIntState,
    private val sourceIdx: MutableIntState,
    private val hasAi: MutableState<Boolean>,
    private val repo: Repo,
    private val brain: Brain
) : Function0<Unit> {
  override fun invoke() {
    // The arguments are positional and must match the callee's parameter order exactly. count,
    // difficultyIdx and sourceIdx share a type, as do the two selection sets, so a swap between
    // them would still compile.
    P14PracticeScopeScreenCreateSet(
        presetRef, generationTask, subjects, cascade, types, busy, error, notice, allKps,
        weakPoints, selectedWpIds, selectedCauseTitles, count, difficultyIdx, sourceIdx,
        hasAi, repo, brain, true)
  }
}
