/*
 * Holds a math page's mutable HTML and style key, plus its last render time and scheduling flag.
 */
package com.quadabex.study.ui.components

internal class MathPageContent(
    var styleKey: String,
    var html: String,
) {
    var lastRenderAt: Long = 0L
    var scheduled = false
}
