/*
 * Stateless helpers for stored memories: time-ordered random IDs and UTC timestamps, text
 * tokenizing that feeds BM25 lexical scoring, and blending of that score with an optional cosine
 * score. The remaining functions are pure formulas for memory strength decay and reinforcement,
 * trait stability, archive decisions and review priority. The only shared state is the
 * SecureRandom used by id, and no call order is required.
 */
package com.quadabex.study.memory

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

object PalaceAlgorithms {
    private val random = SecureRandom()

    // Milliseconds per day, as a Double for fractional day arithmetic
    private const val DAY = 8.64E7

    fun id(time: Long = System.currentTimeMillis()): String {
        // The high word holds the low 48 bits of the millisecond time, then version nibble 7, then
        // 12 random bits, which is the UUID version 7 layout, so IDs sort by creation time.
        val high = ((time and 0x0000_FFFF_FFFF_FFFF) shl 16) or 0x7000 or random.nextInt(0x1000).toLong()
        // Clearing the top two bits and then setting the sign bit gives the variant bits 10 plus
        // 62 random bits.
        val low = (random.nextLong() and 0x3FFF_FFFF_FFFF_FFFF) or Long.MIN_VALUE
        return UUID(high, low).toString()
    }

    fun utc(time: Long = System.currentTimeMillis()): String = Instant.ofEpochMilli(time).toString()

    fun tokens(text: String): List<String> {
        val output = mutableListOf<String>()
        // Words must have at least two letters, digits or underscores, so one-letter words are
        // dropped, while a Han run of any length matches.
        val pattern = Regex("[\\p{sc=Han}]+|[\\p{L}\\p{N}_]{2,}")
        pattern.findAll(text.lowercase()).forEach { match ->
            val value = match.value
            // A run starting in the 0x3400..0x9FFF range is split into single characters and
            // adjacent pairs, so a run ABCD yields A, B, C, D, AB, BC, CD; Han runs starting
            // outside that range are kept whole.
            if (value.first().code in 0x3400..0x9FFF) {
                output += value.map(Char::toString)
                if (value.length > 1) output += value.windowed(2)
            } else {
                output += value
            }
        }
        return output
    }

    fun bm25(query: String, documents: List<String>): DoubleArray {
        if (documents.isEmpty()) return doubleArrayOf()
        val docs = documents.map(::tokens)
        val avg = docs.sumOf { it.size }.toDouble() / docs.size
        // The average is zero only when every document has no tokens, and then every score is
        // zero.
        if (avg == 0.0) return DoubleArray(docs.size)
        val terms = tokens(query).distinct()
        val df = terms.associateWith { term -> docs.count { term in it } }
        val raw = docs.map { tokens ->
            val frequencies = tokens.groupingBy { it }.eachCount()
            terms.sumOf { term ->
                val tf = frequencies[term]?.toDouble() ?: 0.0
                val n = df.getValue(term).toDouble()
                val idf = ln((docs.size - n + 0.5) / (n + 0.5) + 1)
                // This is BM25 with k1 = 1.5 and b = 0.75 (the numerator is tf times k1 + 1). The
                // +1 inside the log keeps idf positive even for terms found in most documents.
                idf * ((tf * 2.5) / (tf + 1.5 * (0.25 + 0.75 * tokens.size / avg)))
            }
        }
        // Scores are divided by the best score, so the top document gets 1.0; when nothing
        // matches, all scores are 0.
        val max = raw.maxOrNull() ?: 0.0
        return raw.map { if (max > 0) it / max else 0.0 }.toDoubleArray()
    }

    fun hybrid(cosine: Double?, lexical: Double): Double =
        if (cosine != null) cosine * 0.6 + lexical * 0.4 else lexical

    /**
     * Exponential decay over stability days: strength 1 after 7 days with stability 7 gives e^-1,
     * about 0.37, and the result never drops below 0.05.
     */
    fun effectiveStrength(strength: Double, days: Double, stability: Double): Double =
        (strength.coerceIn(0.05, 5.0) * exp(-max(0.0, days) / max(0.01, stability)))
            .coerceAtLeast(0.05)

    /**
     * Each call adds 0.05 strength, capped at 5, and stability grows by 0.1 only when the gap is
     * at least one hour.
     */
    fun reinforce(strength: Double, stability: Double, gapMillis: Long): Pair<Double, Double> =
        min(5.0, strength + 0.05) to stability + if (gapMillis >= 60 * 60 * 1000) 0.1 else 0.0

    fun stableTrait(
        evidence: List<Pair<String, String>>,
        confidence: Double
    ): Boolean =
        confidence >= 0.7 &&
            evidence.map { it.first }.distinct().size >= 3 &&
            evidence.map { it.second }.distinct().size >= 2

    fun shouldArchive(
        idleDays: Double,
        importance: Double,
        openLoop: Boolean,
        sensitive: Boolean
    ): Boolean {
        if (openLoop) return false
        val base = 30.0 * if (importance >= 0.8) 2 else 1
        val days = base * if (sensitive) 0.5 else 1.0
        // exp(-idle/days) < 0.1 means idle > days × ln 10, about 2.3 × days: roughly 69 idle days
        // normally, 138 when importance is at least 0.8, and half of those when sensitive.
        return exp(-idleDays.coerceAtLeast(0.0) / days) < 0.1
    }

    /**
     * The result lies between 1 and 3. For example, mastery 4 and 3.5 days overdue give schedule
     * 0.5 + overdue 0.5 + recognition 0, so 1 + 1.0 = 2.0.
     */
    fun reviewSalience(due: Long, mastery: Int, time: Long): Double {
        val futureDays = max(0.0, (due - time) / DAY)
        val overdueDays = min(max(0.0, (time - due) / DAY), 7.0)
        val schedule = 0.5 / (1 + futureDays)
        val overdue = overdueDays / 7
        val recognition = (4 - mastery.coerceIn(0, 4)) / 4.0
        return (1 + schedule + overdue + recognition).coerceIn(1.0, 3.0)
    }
}
