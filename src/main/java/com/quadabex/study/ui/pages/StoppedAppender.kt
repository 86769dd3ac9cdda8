/*
 * Adds every string it is called with to the end of the given list.
 */
package com.quadabex.study.ui.pages

internal class StoppedAppender(private val receiver: MutableList<String>) : (String) -> Unit { override fun invoke(text: String) { receiver.add(text) } }
