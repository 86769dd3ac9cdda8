/*
 * Renders a connection test's outcome inside a column: a pass/fail headline, the model and
 * protocol tested, and the latency and token counts. On failure it adds the error code, a trimmed
 * server message and a link that saves the provider anyway. Apart from result, modelId and
 * protocol, none of the state holders is read for display. They are held only so that link can
 * pass them to P22ProviderEditScreenSave, with a trailing true argument on this path.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quadabex.study.ui.components.ErrorCatalog
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController

import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.AdvancedOptions
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.TextSizes

// P22（供应商编辑页）：连接测试结果；失败时提供「仍然保存」备选（便于稍后排查）
internal class TestResultContent(
    private val result: AiClient.Result,
    private val modelId: MutableState<String>,
    private val protocol: MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val baseUrl: MutableState<String>,
    private val configName: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val storedKey: MutableState<String>,
    private val err: MutableState<String?>,
    private val testResult: MutableState<AiClient.Result?>,
    private val showSaveAnyway: MutableState<Boolean>,
    private val context: Context,
    private val nav: NavHostController,
    private val notice: MutableState<String?>,
    private val newId: String,
    private val existing: MutableState<ProviderConfig?>,
    private val templateId: MutableState<String>,
    private val visionModelId: MutableState<String>,
    private val textModelId: MutableState<String>,
    private val advanced: MutableState<AdvancedOptions>,
    private val keys: com.quadabex.study.util.KeyStore,
    private val repo: com.quadabex.study.data.Repo,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        run {
            Text(
                if (result.ok) "测试通过 ✔" else "测试失败 ✘",
                color = if (result.ok) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
                fontSize = TextSizes.body,
                fontWeight = FontWeight.SemiBold
            )
            // ifBlank also catches whitespace-only ids, so an id of two spaces shows the
            // not-filled placeholder instead of an empty slot.
            val model = modelId.value.ifBlank { "未填" }
            val protoLabel = protocolLabel(protocol.value)
            Hint("测试能力：主模型对话 · 模型 $model · 协议 $protoLabel")
            // The token part is appended only when the two counts sum above zero. For example, tin
            // 0 and tout 0 show only the latency, while tin 12 and tout 30 add "token 12 → 30".
            // The whole if-expression is the right operand of the plus.
            Hint("耗时 ${result.latencyMs} ms" + if (result.tin + result.tout > 0) " · token ${result.tin} → ${result.tout}" else "")
            if (!result.ok) {
                Hint("错误码：${ErrorCatalog.short(result.code)}")
                if (result.text.isNotBlank()) {
                    // Newlines become spaces and the text is cut to 160 characters, so a
                    // 500-character response body shows only its first 160 characters on a
                    // single-line hint.
                    Hint("服务器说：${result.text.replace('\n', ' ').take(160)}")
                }
                // Only failed results offer this link. It passes the MutableState holders
                // themselves rather than their current values, so the save call receives whatever
                // the holders contain when it runs.
                TextLink(
                    text = "仍然保存（便于稍后排查）",
                    onClick = {
                        P22ProviderEditScreenSave(
                            scope,
                            busy,
                            baseUrl,
                            configName,
                            apiKey,
                            storedKey,
                            modelId,
                            err,
                            testResult,
                            showSaveAnyway,
                            context,
                            nav,
                            notice,
                            newId,
                            existing,
                            templateId,
                            protocol,
                            visionModelId,
                            textModelId,
                            advanced,
                            keys,
                            repo,
                            true,
                        )
                    }
                )
            }
        }
    }
}
