package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject
import com.quadabex.study.nav.R
import kotlinx.coroutines.launch

// This file holds the last part of the capture pages: the save action for the
// legacy entry screen and a label mapper for sources.
private fun P06LegacyEntryScreen_Save(
    scope: kotlinx.coroutines.CoroutineScope,
    subjectState: MutableState<Subject?>,
    stemState: MutableState<String>,
    errState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    forceNewState: MutableState<Boolean>,
    repo: Repo,
    similarToState: MutableState<Question?>,
    context: android.content.Context,
    kpState: MutableState<Set<String>>,
    causeState: MutableState<Set<String>>,
    sourceTypeState: MutableState<String>,
    difficultyState: MutableIntState,
    myAnswerState: MutableState<String>,
    correctAnswerState: MutableState<String>,
    noteState: MutableState<String>,
    controller: NavHostController,
) {
    // Subject is read once here, before the coroutine starts; the other fields are read again when
    // the save actually runs.
    val subject = subjectState.value
    if (stemState.value.isBlank()) {
        errState.value = "请填写题目内容（至少一个字符）"
        return
    }
    if (subject == null) {
        errState.value = "请选择学科"
        return
    }
    // Cleared on every exit of the coroutine: the duplicate branch and after the save attempt,
    // whether it succeeds or fails.
    savingState.value = true
    errState.value = null

    scope.launch {
        // 重复题检测（除非用户已确认“重复题时”仍要入库重复题）
        if (!forceNewState.value) {
            val dup = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                repo.findSimilarQuestion(stemState.value.trim())
            }
            if (dup != null) {
                // A match stops the save and only exposes the similar question; saving it anyway
                // needs forceNewState set.
                savingState.value = false
                similarToState.value = dup
                return@launch
            }
        }

        val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Any exception from saveQuestion becomes an E1010 message instead of escaping the
            // coroutine.
            runCatching {
                // Blank answers and notes are passed as null rather than empty strings.
                repo.saveQuestion(
                    subjectId = subject.id,
                    stem = stemState.value.trim(),
                    knowledgePointIds = kpState.value.toList(),
                    errorCauseIds = causeState.value.toList(),
                    sourceType = sourceTypeState.value,
                    difficulty = difficultyState.intValue,
                    myAnswer = myAnswerState.value.takeIf { it.isNotBlank() },
                    correctAnswer = correctAnswerState.value.takeIf { it.isNotBlank() },
                    note = noteState.value.takeIf { it.isNotBlank() },
                )
            }
        }

        savingState.value = false
        result.onSuccess { question ->
            CaptureSession.clear()
            P06LegacyEntryScreen_Toast(context, "已保存，明天开始会提醒你复习")
            // launchSingleTop keeps a second copy of the detail destination from stacking if it is
            // already on top.
            controller.navigate(R.detail(question.id)) {
                launchSingleTop = true
            }
        }.onFailure { err ->
            errState.value = "E1010 保存失败：${err.message}"
        }
    }
}

/**
 * Any unrecognised key falls back to "其它".
 */
private fun sourceLabel(key: String) = when (key) {
    "practice" -> "练习"
    "homework" -> "作业"
    "exam_mock" -> "模拟卷"
    "exam_weekly" -> "周测"
    "exam_monthly" -> "月考"
    else -> "其它"
}
