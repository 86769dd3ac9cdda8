/*
 * Shows a prompt that quotes a similar existing question and asks whether to merge with it or
 * create a new one.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.Composable
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.StemText

@Composable
internal fun DuplicateMergePrompt(dup: Question) {
    // 题干为空白时退回到纯文本题干
    val mergeText =
        "题干和已有的「${dup.stem.ifBlank { dup.stemPlain }}」很像（相似度较高）。要合并还是继续新建？"

    // Stems longer than six lines are cut off, and the text cannot be selected.
    StemText(mergeText, maxLines = 6, selectable = false)
}
