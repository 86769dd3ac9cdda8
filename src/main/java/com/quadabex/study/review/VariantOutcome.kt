/*
 * Holds a variant generation result and serializes it to JSON, writing JSON null for a missing
 * question; VariantCodec.outcome reads this form back.
 */
package com.quadabex.study.review

import com.quadabex.study.ai.GenQuestion
import org.json.JSONObject

data class VariantOutcome(val question: GenQuestion?, val reason: String, val rejected: Int, val retries: Int) {
    fun json(): String = JSONObject().put("question",question?.let(VariantCodec::encode)?:JSONObject.NULL).put("reason",reason).put("rejected",rejected).put("retries",retries).toString()
}
