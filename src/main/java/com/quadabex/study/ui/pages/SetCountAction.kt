/*
 * Stores m as the draft's count, replacing any earlier count; ClearCountAction sets it back to
 * null.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 选某个次数 [m]。 */
internal class SetCountAction(
    private val m: Int,
    private val draft: MutableState<QFilter>,
) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(count = m) }
}
