/*
 * Calls CascadeSelectField with fixed book, subject and direction options and no-op callbacks, so
 * the field renders without real state.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.Composable

/**
 * The selectedSubjectId "math-high" equals the id of the only subject option, and selectedSubject
 * repeats that option's label.
 */
private val cascadeSelectFieldDemo: @Composable () -> Unit = { CascadeSelectField(
    selectedBook = "高中",
    selectedSubject = "数学",
    selectedSubjectId = "math-high",
    placeholder = "选择知识点",
    bookOptions = listOf(CascadeOption("高中", "高中"), CascadeOption("初中", "初中")),
    subjectOptions = listOf(CascadeOption("math-high", "数学")),
    directionOptions = listOf(CascadeOption("derivative", "导数计算")),
    groupCount = 2,
    expandedGroups = emptySet(),
    onToggleBook = {},
    onToggleSubject = {},
    onToggleDirection = {},
    onSelectBook = {},
    onSelectSubject = {},
    onSelectDirection = {},
    onDismiss = {}
) }
