/*
 * Pairs an id with a display label; equality compares both fields.
 */
package com.quadabex.study.ui.components

data class CascadeOption(
    val id: String,
    val label: String,
)
