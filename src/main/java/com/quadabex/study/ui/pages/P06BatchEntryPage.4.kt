package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.ai.OcrPageStatus
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Question
import com.quadabex.study.data.Subject

// Label builders for drafts, page status and batch sources, and small callbacks that write to Compose state.

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A number that is empty or only whitespace counts as missing, so the label falls back to the
 * draft id, e.g. id 3 gives "第 3 题".
 */
private fun draftLabel(form: OcrQuestionForm): String = form.draft.number.takeIf { it.isNotBlank() } ?: "第 ${form.draft.id} 题"

private fun pageStatusText(state: OcrPageState): String = when (state.status) {
    OcrPageStatus.WAITING -> "等待识别"
    OcrPageStatus.RUNNING -> "识别中"
    OcrPageStatus.SUCCEEDED -> "已完成"
    // A null errorCode still yields "失败 " with a trailing space, because orEmpty keeps the
    // separator.
    OcrPageStatus.FAILED -> "失败 ${state.errorCode.orEmpty()}"
    OcrPageStatus.EXCLUDED -> "已排除"
}

/**
 * Any source not listed here, including misspelled keys, is shown as "其它" rather than failing.
 */
private fun batchSourceLabel(source: String): String = when (source) {
    "homework" -> "作业"
    "exam_mock" -> "模拟卷"
    "exam_weekly" -> "周测"
    "exam_monthly" -> "月考"
    else -> "其它"
}

// Distinct JVM names keep the erased receiver types from clashing.
@JvmName("setSubjects")
private fun MutableState<List<Subject>>.set(value: List<Subject>) { this.value = value }

@JvmName("setKps")
private fun MutableState<List<Kp>>.set(value: List<Kp>) { this.value = value }

@JvmName("setPageStates")
private fun MutableState<Map<Int, OcrPageState>>.set(value: Map<Int, OcrPageState>) { this.value = value }

@JvmName("setQuestionForms")
private fun MutableState<List<OcrQuestionForm>>.set(value: List<OcrQuestionForm>) { this.value = value }

@JvmName("setBoundaryCandidates")
private fun MutableState<List<BoundaryCandidate>>.set(value: List<BoundaryCandidate>) { this.value = value }

@JvmName("setText")
private fun MutableState<String>.set(value: String) { this.value = value }

/**
 * Passing null clears the held pair.
 */
@JvmName("setQuestionPair")
private fun MutableState<Pair<String, Question>?>.set(value: Pair<String, Question>?) { this.value = value }
