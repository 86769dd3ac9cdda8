/*
 * One result row: its order, its stem, and a correctness flag that may be null.
 */
package com.quadabex.study.ui.pages

internal data class ResultView(val order: Int, val stem: String, val correct: Boolean?)
