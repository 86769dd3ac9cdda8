/*
 * Factory for a fresh integer Compose state that starts at 30.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal val rangeState: () -> MutableIntState = {
    mutableIntStateOf(30)
}
