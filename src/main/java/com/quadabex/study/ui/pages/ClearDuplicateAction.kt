/*
 * Dismisses the pending duplicate prompt by setting the shared duplicate state to null.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Question

internal class ClearDuplicateAction(
	private val duplicate: MutableState<Pair<String, Question>?>,
) : () -> Unit {
	override fun invoke() {
		duplicate.value = null
	}
}
