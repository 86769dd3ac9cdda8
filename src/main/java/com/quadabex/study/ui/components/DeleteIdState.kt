/*
 * Each invoke returns a new observable nullable String state starting at null, so nothing is
 * shared between calls.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object DeleteIdState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> =
        mutableStateOf<String?>(null)
}
