/*
 * Callable action that empties the composer's citation list by assigning a new empty list to the
 * shared Compose state, so its readers recompose.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.review.StudyCitation

import kotlin.jvm.functions.Function0

/**
 * Clears the composer citation refs.
 */
internal class ClearComposerCitations(
    private val composerCitations: MutableState<List<StudyCitation>>,
) : Function0<Unit> {
    override fun invoke() { composerCitations.value = emptyList() }
}
