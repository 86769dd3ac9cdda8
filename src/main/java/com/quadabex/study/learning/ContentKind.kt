/*
 * Holds the batch size, threshold and owner key for each content kind.
 */
package com.quadabex.study.learning

enum class ContentKind(val batchSize: Int, val threshold: Int, val owner: String) {
    CARDS(100, 20, "learning-content:cards")
}
