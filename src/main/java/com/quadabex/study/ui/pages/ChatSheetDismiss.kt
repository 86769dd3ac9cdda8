/*
 * Wraps a dismiss callback as a function object that forwards each call.
 */
package com.quadabex.study.ui.pages

private class ChatSheetDismiss(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
