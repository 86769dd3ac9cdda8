/*
 * Every invoke builds a separate Compose MutableState<String?> holding null, which Compose
 * snapshots observe when its value changes.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object DraftJsonState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> =
        mutableStateOf<String?>(null)
}
