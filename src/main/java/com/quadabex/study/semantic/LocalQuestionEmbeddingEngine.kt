/*
 * Adapts a LocalEmbedder to QuestionEmbeddingEngine by forwarding planning and window inference
 * straight to it.
 */
package com.quadabex.study.semantic

class LocalQuestionEmbeddingEngine(private val embedder: LocalEmbedder) : QuestionEmbeddingEngine {
    /**
     * True only when the embedder's status string is exactly model_failed.
     */
    override val unavailable: Boolean
        get() = embedder.status == "model_failed"
    override fun plan(text: String): QuestionEmbeddingPlan = embedder.planQuestion(text)
    override fun infer(modelId: String, window: WordPieceTokenizer.Window): Embedding = embedder.embedWindow(modelId, window)
}
