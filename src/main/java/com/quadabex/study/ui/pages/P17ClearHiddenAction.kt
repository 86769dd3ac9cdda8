/*
 * Returns a callback that sets this Boolean state back to false each time it runs.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal fun MutableState<Boolean>.clearHiddenAction(): () -> Unit {
    return { value = false }
}
