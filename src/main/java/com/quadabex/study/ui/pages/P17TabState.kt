/*
 * Factory for a fresh integer state starting at 0, which selects the recommendations branch of the
 * list content.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal val tabState: () -> MutableIntState = {
    mutableIntStateOf(0)
}
