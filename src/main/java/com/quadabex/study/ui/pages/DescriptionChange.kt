package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** Accepts a new description only while it stays within 1000 characters. */
class DescriptionChange(private val descState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Over-length input is dropped whole, not truncated, so the previous text stays.
        if (it.length <= 1000) descState.value = it
    }
}
