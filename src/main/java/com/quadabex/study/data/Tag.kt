/*
 * Immutable tag record holding a name, a colour string and an ordering number.
 */
package com.quadabex.study.data

data class Tag(val id: String, val name: String, val colorHex: String, val orderNo: Int)
