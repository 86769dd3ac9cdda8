/*
 * Immutable form state for one OCR-drafted question: stem and selected KPs default from the draft,
 * other fields start empty, unselected or zero, and saveStatus starts PENDING.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.OcrQuestionDraft
import com.quadabex.study.ai.OcrSaveStatus
import com.quadabex.study.data.Subject

/**
 * copy() with a new draft keeps the current stem and KPs.
 */
data class OcrQuestionForm(
    val draft: OcrQuestionDraft,
    val stem: String = draft.stem,
    val subject: Subject? = null,                 // null = 未选
    val selectedKps: Set<String> = draft.kpGuess.toSet(),
    val selectedCauses: Set<String> = emptySet(),
    val sourceType: String = "homework",
    val difficulty: Int = 0,
    val myAnswer: String = "",
    val correctAnswer: String = "",
    val note: String = "",
    /**
     * figureIdx → 磁盘路径；空表 = 无图。
     */
    val figurePaths: Map<Int, String> = emptyMap(),
    val saveStatus: OcrSaveStatus = OcrSaveStatus.PENDING,
    val savedQuestionId: String? = null,
)
