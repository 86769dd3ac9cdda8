/*
 * Holds one answer option as a key paired with its displayed content.
 */
package com.quadabex.study.ui.components

data class QuestionOption(
    val key: String,
    val content: String,
)
