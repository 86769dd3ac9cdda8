/*
 * A zero-argument function object that reads the session id from state each time it is invoked,
 * not when it is built.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.app
import com.quadabex.study.data.Question

/** 清空变体就绪标记，并为当前题请求举一反三。 */
internal class VariantRequest(
    private val q: Question,
    private val variantReadyIdState: MutableState<String?>,
    private val sidState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The ready id is cleared before the request starts, so no stale ready id remains while
        // the new variant is pending.
        variantReadyIdState.value = null
        app.userAi.variant(sidState.value, q)
    }

}
