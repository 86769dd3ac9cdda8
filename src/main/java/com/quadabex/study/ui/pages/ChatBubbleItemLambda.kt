package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.ui.components.ChatBubble

/**
 * Renders the reply still being generated as one non-interactive bubble.
 */
internal class ChatBubbleItemLambda(
    private val streamText: MutableState<String>,
    private val persona: MutableState<PersonaCard>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when the changed bits and composer.skipping both allow it.
        if (changed and 0x51 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    118649152,
                    changed,
                    -1,
                    "com.quadabex.study.ui.pages.P30CompanionScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CompanionPage.kt:842)",
                )
            }
            // Text follows streamText, so each new chunk recomposes the bubble. The avatar takes
            // at most the first two characters of the persona name, and a shorter name is used
            // whole.
            ChatBubble(
                text = streamText.value,
                mine = false,
                avatar = persona.value.name.take(2),
                model = null,
                typing = null,
                streaming = true,
                interactive = false,
                onTypeComplete = EmptyLambda,
                modifier = null,
                onRetry = null,
                composer = composer,
                changed = 14380080,
                changed1 = 768,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
