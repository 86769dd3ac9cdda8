/*
 * Adds one to the shared revision counter on each call, so anything reading it sees a new value.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

private class IncrementRevision(private val revision: MutableIntState) : () -> Unit {
    override fun invoke() {
        revision.intValue += 1
    }
}
