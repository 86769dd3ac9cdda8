/*
 * Returns true only when the fixed splitSend value and the progressive stream state are both true.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 分段发送：仅在分段开关与「渐进式专注回复」总开关同时开启时生效。
private class SplitSendFlag(
    private val splitSend: Boolean,
    private val progressiveStream: MutableState<Boolean>
) : () -> Boolean {
    /**
     * With splitSend false, the && short-circuits and the state is not read.
     */
    override fun invoke(): Boolean = splitSend && readProgressiveStream(progressiveStream)
}
