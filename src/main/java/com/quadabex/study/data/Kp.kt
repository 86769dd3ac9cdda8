/*
 * Holds one knowledge point row; grade defaults to empty when omitted.
 */
package com.quadabex.study.data

data class Kp(val id: String, val parentId: String?, val stage: String, val subjectId: String, val name: String, val orderNo: Int, val grade: String = "")
