/*
 * Wraps the create-set step of the practice-scope screen as a zero-argument callback. It holds all
 * the screen state that step needs. Invoking it passes every captured value, unchanged, to
 * P14PracticeScopeScreenCreateSet. The state holders themselves are passed, not their current
 * values. So any writes the callee makes to them are seen by every other reader of the same
 * holders.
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

/**
 * generationTask is a snapshot fixed when the callback is built and does not follow later task
 * updates. The mutable holders give their current values when invoke runs.
 */
internal class CreateSetAction(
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
    private val brain: Brain,
) : () -> Unit {
    override fun invoke() {
        // This callback always passes immediateRun as false.
        P14PracticeScopeScreenCreateSet(
            presetRef = this.presetRef,
            generationTask = this.generationTask,
            subjects = this.subjects,
            cascade = this.cascade,
            types = this.types,
            busy = this.busy,
            error = this.error,
            notice = this.notice,
            allKps = this.allKps,
            weakPoints = this.weakPoints,
            selectedWpIds = this.selectedWpIds,
            selectedCauseTitles = this.selectedCauseTitles,
            count = this.count,
            difficultyIdx = this.difficultyIdx,
            sourceIdx = this.sourceIdx,
            hasAi = this.hasAi,
            repo = this.repo,
            brain = this.brain,
            immediateRun = false,
        )
    }
}
