/*
 * Factory for a fresh String Compose state that starts out empty.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val subjectIdState: () -> MutableState<String> = {
    mutableStateOf("")
}
