/*
 * Builds a lazy-list item holding a text button that reports the inverted hidden flag, remembering
 * the click lambda per onHide and hidden pair.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun hideToggleButton(
    onHide: (Boolean) -> Unit,
    hidden: Boolean
): @Composable LazyItemScope.() -> Unit = {
    TextButton(
        onClick = remember(onHide, hidden) { hideToggleAction(onHide, hidden) },
        content = hideToggleLabel(hidden),
    )
}
