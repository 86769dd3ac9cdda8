/*
 * Stores the rejection limit text as an integer under reviewAuditLimit, then sets a fixed message
 * in the shared message state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.util.SettingsStore

internal class MemoryScreenSaveRejectionLimit(
    private val settings: SettingsStore,
    private val rejectionLimit: MutableState<String>,
    private val message: MutableState<String>
) : Function0<Unit> {

    override fun invoke() {
        // Text filtered by MemoryScreenRejectionLimitInput has at most two digits, so it stores 0
        // to 99; empty text makes toInt throw before the message is set.
        settings.putInt("reviewAuditLimit", getRejectionLimit(rejectionLimit).toInt())
        setMessage(message, "\u5df2\u4fdd\u5b58\u5ba1\u6838\u4e0a\u9650")
    }
}
