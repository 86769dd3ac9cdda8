/*
 * Button content that shows the current protocol through protocolLabel. Because protocol.value is
 * read during composition, the label recomposes whenever that state changes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 接入协议按钮的内容：显示当前协议名称
private class ProtocolLabelContent(
    private val protocol: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text("接入协议：${protocolLabel(protocol.value)}")
    }
}
