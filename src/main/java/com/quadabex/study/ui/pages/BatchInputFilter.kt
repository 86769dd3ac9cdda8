/*
 * Keeps only the digits from typed batch text and cuts them to three, so "a1b2c34" becomes "123".
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class BatchInputFilter(private val batch: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        batch.value = input.filter(Char::isDigit).take(3)
    }
}
