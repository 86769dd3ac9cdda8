/*
 * Immutable record describing one export job, its file path, status and size.
 */
package com.quadabex.study.data

data class ExportJob(val id: String, val path: String, val status: String, val createdAt: Long, val bytes: Long)
