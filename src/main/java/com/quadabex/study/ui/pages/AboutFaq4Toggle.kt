/*
 * Click callback that hands the shared opened-key state and the key "faq4" to
 * P27AboutScreenToggle.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class AboutFaq4Toggle(private val openedKey: MutableState<String>) : () -> Unit {
    override fun invoke() = P27AboutScreenToggle(openedKey, "faq4")
}
