package com.quadabex.study.semantic

/**
 * An embedding together with the identity of the model that produced it.
 */
data class Embedding(val modelId: String, val values: FloatArray) {
    /**
     * Length of values; representative requires every chunk to share it.
     */
    val dimension: Int
        get() = values.size
}
