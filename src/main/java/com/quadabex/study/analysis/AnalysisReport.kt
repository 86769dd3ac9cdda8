/*
 * Pairs JSON report content with a fingerprint string and a creation timestamp.
 */
package com.quadabex.study.analysis

import org.json.JSONObject

data class AnalysisReport(
    val content: JSONObject,
    val fingerprint: String,
    val createdAt: Long
)
