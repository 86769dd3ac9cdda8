/*
 * Converts pool snapshots to and from a versioned JSON string, and turns model JSON text into
 * validated knowledge cards. encode and decode share one card layout through card and readCard,
 * and each slot embeds a full card object. generatedCards accepts either compact three-string
 * arrays or full objects, rebuilds both into one object shape, then filters them against the
 * allowed topics and sources.
 */
package com.quadabex.study.learning

import com.quadabex.study.ai.optText
import com.quadabex.study.ai.textList
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ContentCodec {
    private fun card(value: KnowledgeCard) = JSONObject()
        .put("id", value.id)
        .put("q", value.question)
        .put("a", value.answer)
        .put("subject", value.subjectId)
        .put("topics", JSONArray(value.topicIds.toList()))
        .put("sources", JSONArray(value.sourceIds.toList()))

    /**
     * A missing sources array reads as an empty set, while a missing id, q, a, subject or topics
     * key throws.
     */
    private fun JSONObject.readCard() = KnowledgeCard(
        id = getString("id"),
        question = getString("q"),
        answer = getString("a"),
        subjectId = getString("subject"),
        topicIds = getJSONArray("topics").textList().toSet(),
        sourceIds = optJSONArray("sources")?.textList()?.toSet() ?: emptySet()
    )

    fun encode(state: PoolSnapshot): String = JSONObject()
        .put("version", 2)
        .put("cards", JSONArray().also { values -> state.cards.forEach { values.put(card(it)) } })
        .put("slots", JSONArray().also { values -> state.slots.forEach { slot -> values.put(JSONObject()
            .put("owner", slot.owner)
            .put("index", slot.index)
            .put("card", card(slot.card))
            .put("answer", slot.answerShown)) } })
        .put("seenCards", JSONArray(state.seenCards.toList()))
        .toString()

    fun decode(text: String): PoolSnapshot {
        if (text.isBlank()) return PoolSnapshot()
        val root = JSONObject(text)
        // Only versions 1 and 2 pass; any other number fails require with
        // IllegalArgumentException.
        require(root.getInt("version") in 1.until(3))
        val cards = root.entries("cards") { it.readCard() }

        val slots = root.entries("slots") {
            ContentSlot(it.getString("owner"), it.getInt("index"), it.getJSONObject("card").readCard(), it.getBoolean("answer"))
        }
        return PoolSnapshot(cards, slots, root.optJSONArray("seenCards")?.textList()?.toSet().orEmpty())
    }

    /**
     * Returns an empty list when the named array is absent; each element must be an object or
     * getJSONObject throws.
     */
    private fun <T> JSONObject.entries(name: String, read: (JSONObject) -> T) = optJSONArray(name)
        ?.let { array -> List(array.length()) { read(array.getJSONObject(it)) } }
        .orEmpty()

    fun generatedCards(
        text: String,
        allowedTopics: Map<String, String>,
        allowedSources: Set<String>,
        references: Map<String, KnowledgeCardReference> = emptyMap(),
        limit: Int = ContentKind.CARDS.batchSize
    ): List<KnowledgeCard> {
        val array = JSONObject(text).getJSONArray("cards")
        // The limit is clamped to 0..batchSize, so limit 250 over 150 entries reads 100 of them,
        // and a negative limit reads none.
        return (0 until minOf(array.length(), limit.coerceIn(0, ContentKind.CARDS.batchSize))).mapNotNull { index ->
            val item = array.optJSONArray(index)
            // An array entry is the compact form of reference key, question and answer; an entry
            // that is neither array nor object is skipped.
            val value = if (item != null) {
                if (item.length() != 3 || (0..2).any { item.opt(it) !is String }) return@mapNotNull null
                // An unknown reference key drops the entry; the subject is the topic's value in
                // allowedTopics.
                val reference = references[item.getString(0)] ?: return@mapNotNull null
                JSONObject()
                    .put("question", item.getString(1))
                    .put("answer", item.getString(2))
                    .put("subjectId", allowedTopics[reference.topicId])
                    .put("topicIds", JSONArray().put(reference.topicId))
                    .put("sourceIds", JSONArray(reference.sourceIds.toList()))
            } else array.optJSONObject(index) ?: return@mapNotNull null
            val question = value.optText("question").orEmpty().trim()
            val answer = value.optText("answer").orEmpty().trim()
            val topicIds = value.optJSONArray("topicIds")?.textList()?.toSet().orEmpty()
            val subjectId = value.optText("subjectId").orEmpty()
            val sourceIds = value.optJSONArray("sourceIds")?.textList()?.toSet().orEmpty()
            if (!KnowledgeCardRules.accepts(question, answer) || topicIds.isEmpty()) return@mapNotNull null
            // Each topic must map to the card's subject, so a topic absent from allowedTopics
            // rejects the card.
            if (topicIds.any { allowedTopics[it] != subjectId }) return@mapNotNull null
            // A card needs at least one source, and every source must be in allowedSources.
            if (sourceIds.isEmpty() || !sourceIds.all(allowedSources::contains)) return@mapNotNull null
            // Each accepted card gets a fresh random id; no id is read from the input.
            KnowledgeCard(UUID.randomUUID().toString(), question, answer, subjectId, topicIds, sourceIds)
        }
    }
}
