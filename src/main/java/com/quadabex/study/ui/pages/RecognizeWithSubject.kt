package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.OpResult
import com.quadabex.study.data.Subject
import org.json.JSONObject

// 识别时把当前选中的科目名作为提示传给 OCR；未选科目时传空串。
internal suspend fun recognizeWithSubject(
    brain: Brain,
    b64Jpeg: String,
    subjectState: MutableState<Subject?>,
): OpResult<JSONObject> = brain.ocr(b64Jpeg, subjectState.value?.name.orEmpty())
