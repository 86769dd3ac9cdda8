/*
 * Builds a click action that removes cause c from the selected set when on is true and adds it
 * otherwise.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal fun CauseToggleAction(
    on: Boolean,
    c: String,
    selectedCauses: MutableState<Set<String>>,
): () -> Unit {
    val action = {
        selectedCauses.value =
            if (on) selectedCauses.value - c else selectedCauses.value + c
    }

    return action
}
