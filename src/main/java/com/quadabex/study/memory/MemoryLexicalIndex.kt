/*
 * Scores memory cards against a query with BM25 over an SQLite FTS5 index. install creates the
 * index, a vocabulary view over it, and triggers on memory_card that drop a card's row when the
 * card changes or is deleted. scores then re-inserts tokens for any cards that lack a row before
 * ranking, all inside one transaction. Calls on one instance are serialised by @Synchronized.
 */
package com.quadabex.study.memory

import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.math.ln

class MemoryLexicalIndex(private val db: SupportSQLiteDatabase) {
    companion object {
        fun install(db: SupportSQLiteDatabase) {
            db.execSQL(
                """CREATE VIRTUAL TABLE IF NOT EXISTS memory_fts USING fts5(
                id UNINDEXED,tokens,token_count UNINDEXED,tokenize='ascii')""",
            )
            db.execSQL(
                "CREATE VIRTUAL TABLE IF NOT EXISTS memory_fts_vocab " +
                    "USING fts5vocab(memory_fts,'instance')",
            )
            // Dropping the row rather than rewriting it means the next scores call re-tokenises
            // the card from its current body.
            db.execSQL(
                """CREATE TRIGGER IF NOT EXISTS memory_fts_update
                AFTER UPDATE OF body,sensitivity,status,mention_policy ON memory_card BEGIN
                DELETE FROM memory_fts WHERE id=old.id; END""",
            )
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS memory_fts_delete AFTER DELETE ON memory_card BEGIN\n" +
                    "                DELETE FROM memory_fts WHERE id=old.id; END",
            )
        }
    }

    @Synchronized
    fun scores(query: String, cards: List<MemoryCard>): DoubleArray {
        if (cards.isEmpty()) return doubleArrayOf()
        db.beginTransaction()
        try {
            // Loads every indexed id with its stored token count, and these counts serve as
            // document lengths.
            val existing = db.query("SELECT id,token_count FROM memory_fts").use { c ->
                buildMap { while (c.moveToNext()) put(c.getString(0), c.getInt(1)) }
            }.toMutableMap()
            cards.filterNot { existing.containsKey(it.id) }.forEach { card ->
                val tokens = PalaceAlgorithms.tokens(card.body)
                db.execSQL(
                    "INSERT INTO memory_fts(id,tokens,token_count) VALUES(?,?,?)",
                    arrayOf(card.id, tokens.joinToString(" ") { encoded(it) }, tokens.size),
                )
                existing[card.id] = tokens.size
            }
            val terms = PalaceAlgorithms.tokens(query).distinct().map { encoded(it) }
            // Document lengths are averaged over the given cards only, so lengths 4 and 6 give
            // 5.0; if every card is empty, the average is 0 and all scores are 0.
            val average = cards.sumOf { existing.getValue(it.id) } / cards.size.toDouble()
            if (terms.isEmpty() || average == 0.0) {
                // Rows inserted above are still committed, so later calls reuse them.
                db.setTransactionSuccessful()
                return DoubleArray(cards.size)
            }
            val wanted = cards.map { it.id }.toSet()
            val counts = mutableMapOf<String, MutableMap<String, Int>>()
            // Chunks of 200 keep each IN list's bound parameters within SQLite's limit, and rows
            // for cards outside the given list are ignored.
            terms.chunked(200).forEach { chunk ->
                db.query(
                    "SELECT f.id,v.term,COUNT(*) FROM memory_fts_vocab v\n" +
                        "                    JOIN memory_fts f ON f.rowid=v.doc\n" +
                        "                    WHERE v.term IN (${chunk.joinToString(",") { "?" }}) " +
                        "GROUP BY f.id,v.term",
                    chunk.toTypedArray(),
                ).use { cursor ->
                    while (cursor.moveToNext()) if (cursor.getString(0)
                        in wanted
                    ) {
                        counts.getOrPut(cursor.getString(0)) { mutableMapOf() }[cursor.getString(1)] =
                            cursor.getInt(2)
                    }
                }
            }

            // BM25 (k1 = 1.5, b = 0.75), normalised against the best-scoring card.
            val documentFrequencies = terms.associateWith { term -> counts.values.count { term in it } }
            val raw = cards.map { card ->
                val row = counts[card.id].orEmpty()
                terms.sumOf { term ->
                    val frequency = row[term]?.toDouble() ?: 0.0
                    val containers = documentFrequencies.getValue(term).toDouble()
                    // IDF counts only the given cards: with 2 cards and a term in one of them,
                    // ln(1 + 1.5/1.5) ≈ 0.693, and a single occurrence in an average-length card
                    // then scores 0.693 · 2.5 / 2.5 = 0.693.
                    ln(1 + (cards.size - containers + 0.5) / (containers + 0.5)) *
                        frequency * 2.5 /
                        (frequency + 1.5 * (0.25 + 0.75 * existing.getValue(card.id) / average))
                }
            }
            val maximum = raw.maxOrNull() ?: 0.0
            db.setTransactionSuccessful()
            // The best card scores 1.0, and if no card matches, all scores stay 0.
            return raw.map { if (maximum > 0) it / maximum else 0.0 }.toDoubleArray()
        } finally {
            db.endTransaction()
        }
    }

    // Hex-encodes the UTF-8 bytes so every token is plain ASCII.
    private fun encoded(token: String): String =
        "t" + token.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
