/*
 * Per-template click callback that passes openedKey and "key_" plus template.id, the key that
 * ProviderKeyList checks, to P27AboutScreenToggle.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.ProviderTemplate

internal class ProviderKeyToggle(
    private val template: ProviderTemplate,
    private val openedKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() = P27AboutScreenToggle(openedKey, "key_${template.id}")
}
