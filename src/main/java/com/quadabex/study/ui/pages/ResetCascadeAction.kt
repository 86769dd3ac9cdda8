/*
 * A zero-argument callback that moves the practice cascade back through editStage and clears the
 * selected weak-point ids and cause titles.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class ResetCascadeAction(
    private val cascade: MutableState<PracticeCascadeState>,
    private val selectedWpIds: MutableState<Set<String>>,
    private val selectedCauseTitles: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        this.cascade.value = this.cascade.value.editStage()
        this.selectedWpIds.value = emptySet()
        this.selectedCauseTitles.value = emptySet()
    }
}
