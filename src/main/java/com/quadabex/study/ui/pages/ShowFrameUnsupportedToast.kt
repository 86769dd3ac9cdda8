/*
 * Callback that only toasts that box-selecting figures is not available yet.
 */
package com.quadabex.study.ui.pages

import android.content.Context

internal class ShowFrameUnsupportedToast(private val context: Context) : () -> Unit {
    override fun invoke() {
        toast(context, "框选图形将在后续版本提供")
    }
}
