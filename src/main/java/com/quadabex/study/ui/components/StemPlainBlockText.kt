/*
 * Maps a plain stem block to its text, as a CharSequence.
 */
package com.quadabex.study.ui.components

private val StemPlainBlockText: (StemBlock.Plain) -> CharSequence = { it.text }
