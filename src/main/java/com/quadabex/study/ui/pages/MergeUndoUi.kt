/*
 * Immutable value holding an id, preview text and a Long at.
 */
package com.quadabex.study.ui.pages

internal data class MergeUndoUi(val id: String, val preview: String, val at: Long)
