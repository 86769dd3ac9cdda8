/*
 * Click handler that opens the protocol picker by setting its visibility flag to true.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 打开接入协议选择弹窗
internal class ShowProtocolsAction(
    private val showProtocols: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        showProtocols.value = true
    }
}
