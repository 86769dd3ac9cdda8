/*
 * Groups four callbacks for a book row, each taking a String.
 */
package com.quadabex.study.ui.pages

internal class BookRowActions(
    val open: (String) -> Unit,
    val toggleSelect: (String) -> Unit,
    val delete: (String) -> Unit,
    val mastered: (String) -> Unit,
)
