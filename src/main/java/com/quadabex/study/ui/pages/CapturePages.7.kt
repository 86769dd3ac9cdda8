package com.quadabex.study.ui.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.ai.optText
import com.quadabex.study.ai.textList
import com.quadabex.study.data.Subject
import com.quadabex.study.util.Img
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun toast(context: Context, s: String) {
    Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
}

/**
 * 把识别结果预填进录入表单：只填有值的字段；我的答案、正确答案、解析仅在表单里还空着时才填。
 */
private fun applyOcr(
    stem: MutableState<String>,
    subjects: MutableState<List<Subject>>,
    subject: MutableState<Subject?>,
    selKp: MutableState<Set<String>>,
    diff: MutableIntState,
    myAnswer: MutableState<String>,
    correctAnswer: MutableState<String>,
    note: MutableState<String>,
    sourceType: MutableState<String>,
    guessNote: MutableState<String?>,
    context: Context,
    o: JSONObject
) {
    val fields = mutableListOf<String>()
    // Only an explicit "low" triggers the warning; a missing value counts as medium.
    val confidence = o.optText("confidence") ?: "medium"
    // 题干：优先 stem；没有则用整段 rawText 兜底
    val s = (o.optText("stem")?.trim().orEmpty()
        .ifBlank { o.optText("rawText")?.trim().orEmpty() })
    if (s.isNotBlank()) { stem.value = s; fields += "题干" }
    // 学科：仅在已有学科里按名称相等或互相包含匹配到时才填
    val guess = o.optText("subjectGuess")?.trim().orEmpty()
    if (guess.isNotBlank()) {
        subjects.value.firstOrNull {
            // The first subject in list order that matches either way wins, e.g. a guess of "高中数学"
            // picks the subject "数学".
            it.name == guess || guess.contains(it.name) || it.name.contains(guess)
        }?.let { subject.value = it; fields += "学科「${it.name}」" }
    }
    // 知识点：并入已选集合
    val ids = o.optJSONArray("kpGuess")?.textList().orEmpty()
    if (ids.isNotEmpty()) {
        // Set union: existing picks stay and duplicate ids are added once, though the count shown
        // is the raw guess count.
        selKp.value = selKp.value + ids
        fields += "知识点 ${ids.size} 个"
    }
    // 难度：只接收 1..5
    val d = o.optInt("difficulty", 0)
    // The default 0 and any value outside 1..5 leave the current difficulty as it is.
    if (d in 1..5) { diff.intValue = d; fields += "难度 $d 星" }
    val answer = o.optText("answer")?.trim().orEmpty()
    if (answer.isNotBlank() && myAnswer.value.isBlank()) { myAnswer.value = answer; fields += "我当时的答案" }
    // standardAnswer is read only when optText gives null for correctAnswer, so a blank
    // correctAnswer does not fall back.
    val correct = (o.optText("correctAnswer") ?: o.optText("standardAnswer"))?.trim().orEmpty()
    if (correct.isNotBlank() && correctAnswer.value.isBlank()) { correctAnswer.value = correct; fields += "正确答案" }
    val solution = (o.optText("solution") ?: o.optText("analysis"))?.trim().orEmpty()
    if (solution.isNotBlank() && note.value.isBlank()) { note.value = solution; fields += "解析" }
    val src = o.optText("sourceType")?.trim().orEmpty()
    if (src in listOf("homework", "exam_weekly", "exam_monthly", "exam_mock", "practice", "other")) {
        sourceType.value = src; fields += "来源"
    }
    // 告诉用户预填了什么（低置信度单独标注，提醒务必核对）。
    guessNote.value = if (fields.isEmpty()) null
    else if (confidence == "low") "AI 预填了：${fields.joinToString("、")}（置信度低，务必核对或直接改）"
    else "AI 预填了：${fields.joinToString("、")}　·　全都可以直接改"
    toast(context, if (fields.isEmpty()) "已识别，请核对" else "已识别并填好，请核对后保存")
}

/** 对当前图片做 OCR 识别，成功后用结果预填表单。 */
private fun recognize(
    brain: Brain,
    scope: CoroutineScope,
    recognizing: MutableState<Boolean>,
    context: Context,
    ocrErrorCode: MutableState<String?>,
    ocrMessage: MutableState<String?>,
    subject: MutableState<Subject?>,
    stem: MutableState<String>,
    subjects: MutableState<List<Subject>>,
    selKp: MutableState<Set<String>>,
    diff: MutableIntState,
    myAnswer: MutableState<String>,
    correctAnswer: MutableState<String>,
    note: MutableState<String>,
    sourceType: MutableState<String>,
    guessNote: MutableState<String?>,
    manual: Boolean = false
) {
    // A second call while a recognition is still running returns here, so results from two
    // overlapping runs never both write into the form.
    if (recognizing.value) return
    val imgPath = CaptureSession.current()
    if (imgPath == null) {
        if (!manual) toast(context, "没有可识别的图片，手动输入即可")
        return
    }
    if (!brain.hasAi(Capability.OCR)) {
        ocrErrorCode.value = "E1001"; return
    }
    // The flag is set before launching so repeat taps are already blocked, and old error codes and
    // messages are cleared so they don't show beside the new attempt.
    recognizing.value = true; ocrErrorCode.value = null; ocrMessage.value = null
    scope.launch {
        // 按当前编辑视图挑选用于识别的图片
        val toSend = Img.bestForOcr(
            imgPath,
            CaptureSession.layers[imgPath],
            CaptureSession.editOf(imgPath).viewMode
        )
        val input = withContext(Dispatchers.IO) { encodeForOcr(toSend) }
        if (input == null) {
            recognizing.value = false; ocrErrorCode.value = "E1009"; return@launch
        }
        val r = withContext(Dispatchers.IO) { runRecognition(brain, input, subject) }
        // The flag is cleared before the form is filled, so a failure result also unlocks
        // recognition.
        recognizing.value = false
        val o = r.data as JSONObject?
        if (r.ok && o != null) applyOcr(
            stem, subjects, subject, selKp, diff, myAnswer, correctAnswer, note, sourceType,
            guessNote, context, o
        ) else ocrErrorCode.value = r.code ?: "E1007"
    }
}
