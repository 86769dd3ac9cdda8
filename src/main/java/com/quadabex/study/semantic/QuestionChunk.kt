/*
 * One embedded span of a question's text, from start to end.
 */
package com.quadabex.study.semantic

data class QuestionChunk(val start: Int, val end: Int, val embedding: Embedding)
