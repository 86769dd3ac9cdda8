/*
 * Draws the backup card: a note that the API key is not included, an image toggle, a generate
 * button and the time of the last backup. All state belongs to the caller and arrives as
 * MutableState objects. The button hands those same objects to GenerateBackupAction, so the
 * toggle's current value and the busy flag reach the backup job without copying.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.theme.TextSizes

import kotlinx.coroutines.CoroutineScope

internal class BackupOptionsContent(private val withImages: MutableState<Boolean>, private val busy: MutableState<Boolean>, private val scope: CoroutineScope, private val errorMsg: MutableState<String>, private val restoredMessage: MutableState<String>, private val status: MutableState<String>, private val context: Context, private val repo: Repo, private val tick: MutableIntState, private val lastBackupAt: MutableState<String>) {
    @Composable
    operator fun invoke(
    cardBox: ColumnScope
) {

                                    Text("把错题、复习进度、设置打包成一个 zip", fontSize = TextSizes.body, fontWeight = FontWeight.Medium)
                                    Hint("备份包不含 API Key：恢复后需要重新填一次 Key。")

                                    // Switch: include question figure images (zip grows)
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                        // weight(1f) lets the label column take all the width left
                                        // over, which keeps the Switch pinned at the row's end.
                                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                            Text("包含图片（题目原图）", fontSize = TextSizes.body)
                                            Text("关掉可以只备份纯数据，包更小", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.note)
                                        }
                                        // Writes straight into the shared withImages state, the
                                        // same object GenerateBackupAction receives below.
                                        Switch(checked = withImages.value, onCheckedChange = {withImages.value = it})
                                    }

                                    // While busy is true the button shows a wait label and stays
                                    // disabled, so it cannot be pressed again until the flag goes
                                    // false.
                                    PrimaryButton(
                                        text = if (busy.value) "请稍候…" else "生成备份",
                                        enabled = !busy.value,
                                        onClick = GenerateBackupAction(scope, busy, errorMsg, restoredMessage, status, context, repo, withImages, tick)
                                    )

                                    // lastBackupAt holds a number as text. A blank value shows the
                                    // never-backed-up advice. A non-numeric value falls back to 0
                                    // before fmtTime formats it.
                                    Hint(
                                        if (lastBackupAt.value.isNotBlank()) "上次备份：" + fmtTime(lastBackupAt.value.toLongOrNull() ?: 0)
                                        else "还没有备份过。换手机、清理数据前建议先备一份。"
                                    )
}
}
