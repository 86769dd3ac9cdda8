/*
 * Confirm callback for a tag form that trims the name and runs three checks in order: empty,
 * longer than 12 characters, and clashing with an existing name. The first failing check sets its
 * message in error. onConfirm gets the trimmed name and the current color only when all checks
 * pass.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class TagEditConfirmAction(
    private val name: MutableState<String>,
    private val existingNames: List<String>,
    private val error: MutableState<String?>,
    private val color: MutableState<String>,
    private val onConfirm: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val value = name.value.trim()
        error.value =
            when {
                value.isEmpty() -> "\u8bf7\u8f93\u5165\u6807\u7b7e\u540d"
                value.length > 12 -> "\u6700\u591a 12 \u4e2a\u5b57"
                // Case is ignored, so "Math" clashes with an existing "math".
                existingNames.any { it.equals(value, ignoreCase = true) } -> "\u6807\u7b7e\u540d\u91cd\u590d\u4e86"
                else -> null
            }
        if (error.value == null) onConfirm(value, color.value)
    }
}
