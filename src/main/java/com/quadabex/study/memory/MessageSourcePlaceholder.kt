package com.quadabex.study.memory

import kotlin.jvm.internal.Lambda

/**
 * Maps every string to "?", so a joined list keeps its count but hides the text.
 */
private object MessageSourcePlaceholder : Lambda<CharSequence>(1), Function1<String, CharSequence> {
    override fun invoke(x: String): CharSequence = "?"
}
