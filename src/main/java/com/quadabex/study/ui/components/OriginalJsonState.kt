/*
 * Each call yields a new null-initialised String? state, independent of any other holder,
 * including the two identical providers beside it.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object OriginalJsonState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> =
        mutableStateOf<String?>(null)
}
