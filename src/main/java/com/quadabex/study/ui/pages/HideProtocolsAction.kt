/*
 * Click handler that closes the protocol picker by setting its visibility flag to false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 关闭接入协议选择弹窗
internal class HideProtocolsAction(
    private val showProtocols: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        showProtocols.value = false
    }
}
