/*
 * Lazy-list item that shows the safety card. The card's callback sets the shared dismissal flag to
 * true, and nothing here ever sets it back to false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class SafetyCardItem(
    private val safetyDismissed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // remember keeps the same callback across recompositions, so SafetyCard gets a stable
        // lambda.
        SafetyCard(remember { { safetyDismissed.value = true } })
    }
}
