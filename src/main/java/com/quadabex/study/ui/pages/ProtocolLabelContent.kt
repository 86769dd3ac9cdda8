package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// 接入协议按钮的内容：显示当前协议名称
private class ProtocolLabelContent(
    private val protocol: MutableState<String>,
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, i: Int) {
        // Uses the same skip rule as other content lambdas: it skips only when no inputs changed
        // and the composer allows skipping.
        if ((i and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1486653114,
                    i,
                    -1,
                    "com.quadabex.study.ui.pages.P22ProviderEditScreen.<anonymous>.<anonymous>.<anonymous> (SettingsPages.kt:1040)"
                )
            }
            // Reading protocol.value here means a change of protocol recomposes the button label.
            Text("接入协议：${protocolLabel(protocol.value)}")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
