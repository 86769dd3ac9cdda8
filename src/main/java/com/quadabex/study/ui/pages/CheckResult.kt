/*
 * Holds one check's expected and actual values; line() joins them with pipes.
 */
package com.quadabex.study.ui.pages

data class CheckResult(
    val name: String,
    val expected: String,
    val actual: String,
    val status: CheckStatus,
) {
    fun line() = "${status.name} | $name | 期望=$expected | 实际=$actual"
}
