/*
 * The windows to embed, and the id of the model they are meant for.
 */
package com.quadabex.study.semantic

data class QuestionEmbeddingPlan(
    val modelId: String,
    val windows: List<WordPieceTokenizer.Window>,
)
