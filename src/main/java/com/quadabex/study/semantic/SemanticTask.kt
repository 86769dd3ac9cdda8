/*
 * A question queued by id, with its sequence number and attempt count.
 */
package com.quadabex.study.semantic

data class SemanticTask(val questionId: String, val seq: Long, val attempts: Int)
