/*
 * Tracks variant rejections and retries; reject reports whether another rejection remains allowed,
 * and retry grants at most two.
 */
package com.quadabex.study.review

class VariantBudget(val rejectionLimit: Int = 3) {
    init { require(rejectionLimit in 1..10) }
    var rejected = 0; private set
    var retries = 0; private set
    fun reject(): Boolean { rejected++; return rejected < rejectionLimit }
    fun retry(): Boolean { if (retries >= 2) return false; retries++; return true }
}
