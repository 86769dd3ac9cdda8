/*
 * Receives calls from page JavaScript in a WebView and forwards either a measured height or a
 * failure to the Kotlin callbacks it was given.
 */
package com.quadabex.study.ui.components

import android.webkit.JavascriptInterface

internal class MathLayoutBridge(
    val measured: (Int) -> Unit,
    val failure: () -> Unit,
) {
    @JavascriptInterface
    fun measured(height: Int) {
        // Calls the callback property, not this method.
        measured.invoke(height)
    }

    @JavascriptInterface
    fun failed() {
        failure()
    }
}
