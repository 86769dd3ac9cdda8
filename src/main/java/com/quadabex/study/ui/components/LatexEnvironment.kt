/*
 * Holds a parsed environment's name and the string offsets of its body and end.
 */
package com.quadabex.study.ui.components

internal data class LatexEnvironment(
    val name: String,
    val bodyStart: Int,
    val bodyEnd: Int,
    val end: Int,
)
