/*
 * Stateless embedding helpers: unit normalization, cosine similarity, mean and medoid,
 * little-endian byte encoding, and mapping a similarity score to a merge decision. Empty,
 * non-finite or mismatched input fails through require with IllegalArgumentException.
 */
package com.quadabex.study.semantic

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object VectorMath {
    enum class Assignment { AUTO_MERGE, CONFIRM, NEW }

    fun normalized(vector: FloatArray): FloatArray {
        require(vector.isNotEmpty() && vector.none { it.isInfinite() || it.isNaN() }) {
            "Invalid embedding"
        }
        // Squares are summed in Double to limit precision loss; for example, [3, 4] gives
        // magnitude 5 and normalizes to [0.6, 0.8].
        val magnitude = sqrt(vector.sumOf { it.toDouble() * it.toDouble() })
        require(magnitude > 1e-12) { "Zero embedding" }
        return FloatArray(vector.size) { (vector[it] / magnitude).toFloat() }
    }

    fun cosine(a: FloatArray, b: FloatArray): Double {
        require(a.size == b.size && a.isNotEmpty()) { "Embedding spaces differ" }
        require(a.indices.all {
            !a[it].isInfinite() && !a[it].isNaN() && !b[it].isInfinite() && !b[it].isNaN()
        })
        var dot = 0.0
        var left = 0.0
        var right = 0.0
        a.indices.forEach {
            dot += a[it].toDouble() * b[it]
            left += a[it].toDouble() * a[it]
            right += b[it].toDouble() * b[it]
        }
        val denominator = left * right
        // A near-zero vector yields 0.0 instead of dividing by almost nothing, and clamping
        // absorbs rounding just past ±1.
        return if (denominator <= 1e-24) 0.0 else (dot / sqrt(denominator)).coerceIn(-1.0, 1.0)
    }

    fun mean(vectors: List<FloatArray>): FloatArray {
        require(vectors.isNotEmpty())
        val dimension = vectors.first().size
        require(dimension > 0 && vectors.all { it.size == dimension })
        return FloatArray(dimension) { index ->
            (vectors.sumOf { it[index].toDouble() } / vectors.size).toFloat()
        }
    }

    // Index of the vector with the smallest total cosine distance to all vectors.
    fun medoid(vectors: List<FloatArray>): Int {
        require(vectors.isNotEmpty())
        val indices = vectors.indices
        // Cost is quadratic because each vector is compared with every vector, itself included at
        // distance about 0, and ties keep the first index.
        return indices.minByOrNull { index ->
            indices.sumOf { other -> 1.0 - cosine(vectors[index], vectors[other]) }
        }!!
    }

    fun encode(vector: FloatArray): ByteArray {
        // Each float takes four bytes, so decode must use the same byte order and dimension.
        val buffer = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        vector.forEach { buffer.putFloat(it) }
        return buffer.array()
    }

    fun decode(bytes: ByteArray, dimension: Int): FloatArray {
        // Rejects byte arrays that are not exactly four bytes per dimension, and any decoded NaN
        // or infinite value.
        require(dimension > 0 && bytes.size == dimension * 4)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(dimension) { buffer.float }.also {
            require(it.none { value -> value.isInfinite() || value.isNaN() })
        }
    }

    /**
     * Above 0.90 merges automatically, 0.75 through 0.90 asks for confirmation, and below 0.75 is
     * new; for example, exactly 0.90 gives CONFIRM.
     */
    fun assignment(similarity: Double) = when {
        similarity > 0.90 -> Assignment.AUTO_MERGE
        similarity >= 0.75 -> Assignment.CONFIRM
        else -> Assignment.NEW
    }
}
