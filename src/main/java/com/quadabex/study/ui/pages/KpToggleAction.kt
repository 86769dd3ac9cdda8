/*
 * Builds a click action that removes the point's name from the selected set when on is true and
 * adds it otherwise.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Kp

internal fun KpToggleAction(
    on: Boolean,
    kp: Kp,
    selectedKps: MutableState<Set<String>>,
): () -> Unit {
    val action = {
        selectedKps.value = if (on) selectedKps.value - kp.name else selectedKps.value + kp.name
    }

    return action
}
