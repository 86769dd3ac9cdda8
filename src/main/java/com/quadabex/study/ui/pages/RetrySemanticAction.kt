/*
 * Calls retrySemantic on app.learning first, then writes a fixed status text to message.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.app

internal class RetrySemanticAction(
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        app.learning.retrySemantic()
        message.value = "已安排重试本地索引"
    }
}
