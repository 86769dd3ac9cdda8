/*
 * An exception with a fixed message, reporting that the question embedding model changed.
 */
package com.quadabex.study.semantic

class EmbeddingSpaceChanged : Exception("Question embedding model changed")
