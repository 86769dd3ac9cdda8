/*
 * Factory for a fresh Boolean Compose state whose initial value is false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val causeViewInitializer: () -> MutableState<Boolean> = {
    mutableStateOf(false)
}
