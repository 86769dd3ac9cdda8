/*
 * Splits question text into windows with plan, then embeds each window with infer.
 */
package com.quadabex.study.semantic

interface QuestionEmbeddingEngine {
    val unavailable: Boolean
    fun plan(text: String): QuestionEmbeddingPlan
    fun infer(modelId: String, window: WordPieceTokenizer.Window): Embedding
}
