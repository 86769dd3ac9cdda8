/*
 * Renders one provider card's body from a ProviderConfig and a set of Compose states that the
 * caller shares across cards. The status lines are derived only from config fields, while the
 * latest in-session test message comes from the shared results map keyed by config id. Each button
 * gets a small action object that captures the same shared states, so clicks update state the
 * parent owns rather than state held here. Because testingId and results are shared, cards can see
 * each other's test state, which the test button uses to allow one test at a time.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.KeyStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of one provider card: header row, model hints, test result and action buttons. */
internal class ProviderCardContent(
    private val config: ProviderConfig,
    private val dotColor: Color,
    private val results: MutableState<Map<String, String>>,
    private val scope: CoroutineScope,
    private val testingId: MutableState<String?>,
    private val keys: KeyStore,
    private val repo: Repo,
    private val tick: MutableIntState,
    private val nav: NavHostController,
    private val context: Context,
    private val menuTarget: MutableState<ProviderConfig?>,
) {
    /**
     * The ColumnScope receiver means the caller must invoke this inside a Column, so the header
     * row, hints, result text and button row stack vertically in that order.
     */
    @Composable operator fun ColumnScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("●", color = dotColor, fontSize = TextSizes.note)
            Spacer(Modifier.width(Dimens.s2))
            Text(config.displayName, fontSize = TextSizes.body, fontWeight = FontWeight.Medium)
            if (config.isPrimary) {
                Spacer(Modifier.width(Dimens.s2))
                Text("主", color = MaterialTheme.colorScheme.primary, fontSize = TextSizes.note)
            }
            // The weighted spacer takes up the leftover width, pushing the protocol label to the
            // right edge whatever the name's length.
            Spacer(Modifier.weight(1f))
            Text(
                protocolLabel(config.protocol),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = TextSizes.note,
            )
        }
        // Fallback chain: modelId "" with defaultModel "m1" shows "m1", and if both are blank the
        // placeholder string is shown instead.
        val model = config.modelId.ifBlank { config.defaultModel.ifBlank { "未设置" } }
        Hint("主模型 $model")
        val vision = config.visionModelId
        Hint(
            "辅助视觉 " +
                (if (vision.isBlank()) "未设置（图片识别会按 E1004 提示）" else vision)
        )
        val text = config.textModelId
        Hint(
            "文本增强 " +
                (if (text.isBlank()) "留空，用主模型" else text)
        )
        // A null lastTestResult means never tested, the exact string "ok" means passed, and any
        // other value is treated as a failure and shown inside the parentheses.
        Hint(
            when (config.lastTestResult) {
                null -> "还没有测试过"
                "ok" -> "最近一次测试通过"
                else -> "最近一次测试失败（${config.lastTestResult}）"
            }
        )
        // Results live in a map shared by all cards and keyed by config id, so this line appears
        // only once a test has stored a message for this card.
        val r = results.value[config.id]
        if (r != null) {
            // The color depends on the result's prefix, so it must match the success string
            // written by testProvider. A fixed color marks a pass, and the theme error color marks anything
            // else.
            val color =
                if (r.startsWith("测试通过")) Color(0xFF2E7D32)
                else MaterialTheme.colorScheme.error
            Text(r, color = color, fontSize = TextSizes.note)
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is disabled on every card while any test runs, because testingId is
            // shared and is compared against null rather than against this card's id.
            TextButton(
                enabled = testingId.value == null,
                onClick = TestProviderAction(config, scope, testingId, results, keys, repo, tick),
            ) {
                Icon(Icons.Outlined.Speed, contentDescription = null, modifier = Modifier.size(Dimens.s4))
                // The gap after the icon is zero except on the card whose id matches testingId,
                // which keeps idle buttons compact.
                Spacer(Modifier.width(if (testingId.value == config.id) Dimens.s2 else 0.dp))
                Text(if (testingId.value == config.id) "测试中" else "测试连接")
            }
            TextButton(NavigateToProviderEdit(nav, config)) {
                Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(Dimens.s4))
                Spacer(Modifier.width(Dimens.s1))
                Text("编辑")
            }
            // The set-primary button is left out for the card that is already primary, so only
            // non-primary cards can be promoted.
            if (!config.isPrimary) {
                TextButton(SetPrimaryAction(config, scope, context, repo, tick)) {
                    Icon(Icons.Outlined.Star, contentDescription = null, modifier = Modifier.size(Dimens.s4))
                    Spacer(Modifier.width(Dimens.s1))
                    Text("设为主")
                }
            }
            Spacer(Modifier.weight(1f))
            // This only records the config in the shared menuTarget state, and whatever reads that
            // state decides what menu to show.
            TextButton(SetMenuTargetAction(config, menuTarget)) {
                Icon(Icons.Outlined.MoreHoriz, contentDescription = "更多操作", modifier = Modifier.size(Dimens.s5))
            }
        }
    }
}
