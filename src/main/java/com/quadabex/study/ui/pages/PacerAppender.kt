/*
 * Appends each text it receives to the list passed in, keeping call order.
 */
package com.quadabex.study.ui.pages

internal class PacerAppender(private val receiver: MutableList<String>) : (String) -> Unit { override fun invoke(text: String) { receiver.add(text) } }
