/*
 * Draws the assistant reply that is still streaming as a typing bubble, reading the live stream
 * text and persona on each recomposition.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.ui.components.ChatBubble

@Composable
internal fun ChatBubbleItemLambda(
    streamText: MutableState<String>,
    persona: MutableState<PersonaCard>,
) {
    // roleLabel keeps the persona name's first two characters, or the whole name if it is shorter.
    // Long press does nothing and no retry is offered.
    ChatBubble(
        subStr = streamText.value,
        isUser = false,
        roleLabel = persona.value.name.take(2),
        model = null,
        typing = true,
        onLongPress = EmptyLambda,
        onRetry = null,
    )
}
