/*
 * Renders one dropdown item per supported protocol inside a column; clicking an item closes the
 * menu and writes that protocol's identifier into the shared state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quadabex.study.ui.theme.TextSizes

@Composable
fun ColumnScope.ProviderProtocolMenu(
    showProtocols: MutableState<Boolean>,
    protocol: MutableState<String>
) {
    // The first element of each pair is what gets stored; the second is only displayed.
    val options = listOf(
        "openai" to "OpenAI 兼容",
        "anthropic" to "Anthropic",
        "gemini" to "Gemini",
        "ollama" to "本地 Ollama"
    )
    // Remembering per value keeps one stable click lambda for each option across recompositions.
    options.forEach { (value, label) ->
        val selectProtocol = remember(value) {
            {
                showProtocols.value = false
                protocol.value = value
            }
        }
        DropdownMenuItem(
            text = { Text(label, fontSize = TextSizes.aux) },
            onClick = selectProtocol
        )
    }
}
