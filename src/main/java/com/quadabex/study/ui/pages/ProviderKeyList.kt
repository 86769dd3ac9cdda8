/*
 * Renders one expandable block for each ProviderTemplates.all entry, titled with its name and
 * showing its keyHelp text. A block is expanded while the shared opened key equals "key_" plus
 * that template's id.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.ProviderTemplates

@Composable
internal fun ColumnScope.ProviderKeyList(openedKey: MutableState<String>) {
    // Two templates with the same id would expand and collapse together.
    ProviderTemplates.all.forEach { t ->
        ExpandBlock(
            t.name,
            expanded = P27AboutScreenOpenedKey(openedKey) == "key_${t.id}",
            onToggle = ProviderKeyToggle(t, openedKey),
            detail = t.keyHelp,
        )
    }
}
