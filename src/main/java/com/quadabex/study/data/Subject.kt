/*
 * Immutable subject record, and grade defaults to empty so callers may omit it.
 */
package com.quadabex.study.data

data class Subject(val id: String, val stage: String, val name: String, val colorHex: String, val orderNo: Int,
                   val grade: String = "")
