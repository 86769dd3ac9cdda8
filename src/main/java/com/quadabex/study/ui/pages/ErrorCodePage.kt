/*
 * Shows a searchable list of error codes from ErrorCatalog, with at most one entry expanded at a
 * time. P33ErrorCodeScreen owns two pieces of state, the query text and the opened code, and
 * passes each card its expanded flag plus a toggle callback. ErrorInfoCard renders the header and,
 * when expanded, the SectionLine blocks, an optional note and an optional navigation button. The
 * button's route comes from the entry's action and is sent to the shared NavHostController.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorAction
import com.quadabex.study.ui.components.ErrorCatalog
import com.quadabex.study.ui.components.ErrorInfo
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PageScaffold

@Composable
fun P33ErrorCodeScreen(nav: NavHostController, initialCode: String = "") {
    var query by remember { mutableStateOf(initialCode) }
    // A non-blank initialCode starts with that code already expanded, so arriving from an error
    // jumps straight to its details. A blank one starts with every card collapsed.
    var openedCode by remember { mutableStateOf<String?>(if (initialCode.isBlank()) null else initialCode) }

    // Keying remember on query reruns the search only when the text changes, so toggling cards
    // does not search again.
    val list = remember(query) { ErrorCatalog.search(query) }
    // 初始错误码是否在结果中命中
    val matchedInitial = initialCode.isNotBlank() && list.any { it.code.equals(initialCode, ignoreCase = true) }

    PageScaffold("错误码查询", onBack = { nav.popBackStack() }) {
        // Any edit collapses the open card, because the previously opened code may not be among
        // the new results.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                openedCode = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("搜索错误码 / 关键词") },
            singleLine = true
        )
        Spacer(Modifier.height(4.dp))
        // The "located" message shows only while the current results still contain initialCode.
        // Once the query filters it out, the hint falls back to the catalog's total count.
        Hint(
            if (initialCode.isNotBlank() && matchedInitial) "已定位到 $initialCode，点标题可收起或展开其它错误码。"
            else "共 ${ErrorCatalog.ALL.size} 个错误码。报错时点「查询错误码详细」会自动定位到这里。"
        )
        Spacer(Modifier.height(8.dp))

        if (list.isEmpty()) {
            // The button empties the query and collapses everything, so the list is rebuilt from a
            // blank search.
            EmptyState("没有匹配的错误码", "清空搜索") {
                query = ""
                openedCode = null
            }
        } else {
            list.forEach { info ->
                val expanded = openedCode == info.code
                // Tapping the open card sets openedCode to null, and tapping another card replaces
                // it. For example, with "E1" open, tapping E2 gives "E2", and tapping E2 again
                // gives null.
                ErrorInfoCard(info = info, expanded = expanded,
                    onToggle = { openedCode = if (openedCode == info.code) null else info.code },
                    nav = nav)
                Spacer(Modifier.height(8.dp))
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ErrorInfoCard(
    info: ErrorInfo, expanded: Boolean, onToggle: () -> Unit,
    nav: NavHostController
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "${info.code} · ${info.title}", fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onToggle) {
                    Text(if (expanded) "收起" else "详情", fontSize = 13.sp)
                }
            }
            if (expanded) {
                SectionLine("这是什么", info.title)
                SectionLine("常见原因", info.reason)
                SectionLine("怎么修", info.fix)
                // Entries whose live flag is false get an extra hint under the three sections.
                if (!info.live) {
                    Spacer(Modifier.height(4.dp))
                    Hint("说明：这个码在当前版本**不会真正出现**（保留编号，避免与旧版本文档对不上）。")
                }
                // 把 action 翻译成导航路由
                val target = when (info.action) {
                    ErrorAction.OPEN_PROVIDERS -> "providers"
                    ErrorAction.OPEN_BINDINGS -> "bindings"
                    ErrorAction.OPEN_STORAGE -> "backup"
                    else -> null
                }
                // Actions not listed in the when fall to null and get no navigation button.
                if (target != null) {
                    Spacer(Modifier.height(4.dp))
                    // The button text comes from the action's own label, while the route string
                    // comes from the mapping above.
                    TextButton(onClick = { nav.navigate(target) }) {
                        Text(info.action.label, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionLine(label: String, body: String) {
    // The leading spacer separates each section from the one before it, including the header row.
    Spacer(Modifier.height(8.dp))
    Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
    Text(body, fontSize = 13.sp, lineHeight = 19.sp)
}
