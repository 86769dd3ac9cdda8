/*
 * Merges chunk embeddings into one normalized vector, weighting each chunk by the span it adds
 * past the previous end.
 */
package com.quadabex.study.semantic

fun representative(chunks: List<QuestionChunk>): Embedding {
    require(chunks.isNotEmpty() && chunks.first().start == 0)
    val first = chunks.first().embedding
    val dim = first.dimension
    val sum = DoubleArray(dim)
    var end = 0
    for (chunk in chunks) {
        val e = chunk.embedding
        require(e.modelId == first.modelId && e.dimension == dim)
        // Chunks must touch or overlap the covered span and extend it. For example, chunks 0–100
        // and 80–150 get weights 100 and 50, with a total of 150.
        require(chunk.start <= end && chunk.end > end)
        val weight = chunk.end - end
        for (i in sum.indices) sum[i] += e.values[i].toDouble() * weight
        end = chunk.end
    }
    // Divides by the covered length before normalizing.
    return Embedding(first.modelId, VectorMath.normalized(FloatArray(dim) { (sum[it] / end).toFloat() }))
}
