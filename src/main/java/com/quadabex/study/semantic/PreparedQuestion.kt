/*
 * Holds one question's text, subject, sequence number and embedded chunks.
 */
package com.quadabex.study.semantic

data class PreparedQuestion(
    val id: String,
    val text: String,
    val subject: String,
    val seq: Long,
    val chunks: List<QuestionChunk>,
) {
    /**
     * Recomputed by representative on every access, so invalid chunks throw here.
     */
    val embedding: Embedding
        get() = representative(chunks)
}
