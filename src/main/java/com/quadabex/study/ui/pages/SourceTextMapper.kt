package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryCard
import com.quadabex.study.memory.MemoryEngine

private class SourceTextMapper(
    private val cards: MutableState<List<MemoryCard>>,
    private val engine: MemoryEngine
) : (String) -> CharSequence {
    /** Card body plus its source text; unknown ids map to an empty string. */
    override fun invoke(id: String): CharSequence {
        // Linear scan. With duplicate ids, the first card in the list wins.
        val card = cards.value.firstOrNull { it.id == id }
        // sourceText runs only when a card matches. A match yields "body\nsource".
        return card?.let { "${it.body}\n${engine.sourceText(id)}" }.orEmpty()
    }
}
