/*
 * Accepts an index and does nothing; the location label allows return@location.
 */
package com.quadabex.study.ui.components

private val StemTextNoopIndexHandler = location@{ _: Int -> }
