/*
 * Runs an in-app diagnostic suite on demand and shows its results on a Compose page.
 * P32SelfTestScreen keeps three remembered states: the result list, a running flag and the time of
 * the last run. Pressing the primary button clears the results, runs SelfTestRunner(repo).runAll()
 * on the IO dispatcher, then publishes the list, clears the flag and stamps the time. A runner
 * crash becomes a single FAIL result instead of escaping the coroutine. Results are listed twice,
 * non-passing first and then all, can be copied to the clipboard, and are mirrored to logcat by
 * emit.
 */
package com.quadabex.study.ui.pages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.DividerLine
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.util.Dates
import com.quadabex.study.util.now
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** P32 应用自检（隐藏入口）：跑 SelfTestRunner 全部用例并展示结果。 */
@Composable
fun P32SelfTestScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty list means no run has finished yet, so the copy button is disabled and both result
    // sections are hidden.
    val results = remember { mutableStateOf<List<CheckResult>>(emptyList()) }
    val running = remember { mutableStateOf(false) }
    val ranAt = remember { mutableStateOf("") }
    // These counts are recomputed from results.value on every recomposition; for example, 10
    // results with 1 FAIL and 2 SKIP give passes 7, fails 1 and skips 2.
    val fails = results.value.count { it.status == CheckStatus.FAIL }
    val passes = results.value.count { it.status == CheckStatus.PASS }
    val skips = results.value.count { it.status == CheckStatus.SKIP }

    PageScaffold(title = "应用自检（隐藏）", onBack = { nav.popBackStack() }) {
        CardBox {
            val headline = when {
                results.value.isEmpty() -> "尚未运行"
                fails == 0              -> "通过 $passes/${results.value.size}"
                else                    -> "通过 $passes/${results.value.size}"
            }
            // Before any run the list is empty, so fails is 0 and the "not yet run" headline also
            // gets the primary colour.
            val headColor = when {
                fails == 0              -> MaterialTheme.colorScheme.primary
                else                    -> MaterialTheme.colorScheme.error
            }
            Text(headline, color = headColor, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // The hint switches from the static coverage text to a run summary once ranAt is
            // non-blank, which first happens when a run completes.
            Hint(
                if (ranAt.value.isBlank()) "覆盖 Fingerprint / 间隔表 / 掌握度 / 高级参数 JSON / 导出 / 备份 manifest / 去重 / 情绪识别 / 每日统计 / 合并撤销 / session / 成就"
                else "最近一次：${ranAt.value} · 失败 $fails · 跳过 $skips · logcat tag SELFTEST"
            )
            Hint("自检会临时造数据并在 finally 里清理；每日统计与成就在整轮结束后恢复快照。")
            Spacer(Modifier.height(8.dp))
            // The click handler resets state, runs the suite off the main thread, then writes
            // results, flag and timestamp back into the remembered states.
            PrimaryButton(
                if (running.value) "运行中…" else "重新运行",
                enabled = !running.value,
                onClick = {
                    if (running.value) return@PrimaryButton
                    running.value = true
                    results.value = emptyList()
                    scope.launch {
                        val list = withContext(Dispatchers.IO) {
                            // runCatching turns any exception from the runner into a one-entry
                            // FAIL list, so a crash still ends the run with a visible result and
                            // running reset to false.
                            runCatching { SelfTestRunner(repo).runAll() }
                                .getOrElse { t ->
                                    Log.e("SELFTEST", "自检崩溃: ${t.javaClass.simpleName}: ${t.message}", t)
                                    listOf(
                                        CheckResult(
                                            name = "自检崩溃",
                                            expected = "不抛异常",
                                            actual = "${t.javaClass.simpleName}: ${t.message}",
                                            status = CheckStatus.FAIL
                                        )
                                    )
                                }
                        }
                        // These writes happen after withContext returns, back in the composition's
                        // coroutine scope rather than on the IO dispatcher.
                        results.value = list
                        running.value = false
                        // The timestamp is taken when the run finishes, not when it starts.
                        ranAt.value = Dates.time(now())
                        // Logging happens after the UI state is updated, so the page shows the
                        // results before logcat gets them.
                        emit(list)
                    }
                }
            )
            Spacer(Modifier.height(6.dp))
            SecondaryButton(
                text = "复制结果",
                enabled = results.value.isNotEmpty() && !running.value,
                onClick = {
                    val text = buildString {
                        // The header reuses passes and ranAt as they stood at the last
                        // composition, so it matches what the screen currently shows.
                        append("SELFTEST 通过 $passes/${results.value.size} @ ${ranAt.value}\n")
                        results.value.forEach { append(it.line()).append('\n') }
                    }
                    val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clip?.setPrimaryClip(ClipData.newPlainText("SELFTEST", text))
                    Toast.makeText(context, "自检结果已复制", Toast.LENGTH_SHORT).show()
                }
            )
        }
        // The loading block appears only while the suite is running.
        if (running.value) {
            Spacer(Modifier.height(8.dp))
            LoadingBlock("正在运行自检…")
        }
        if (results.value.isNotEmpty()) {
            // 不通过（FAIL + SKIP）汇总在前，再列全部
            val notPass = results.value.filter { it.status != CheckStatus.PASS }
            // The non-passing section is left out entirely when every result is PASS.
            if (notPass.isNotEmpty()) {
                SectionTitle("未通过 / 跳过（${notPass.size}）")
                CardBox {
                    // Only entries after the first get a divider, so one appears between
                    // consecutive entries.
                    notPass.forEachIndexed { i, r ->
                        if (i > 0) DividerLine()
                        val c = if (r.status == CheckStatus.FAIL) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurfaceVariant
                        Text("${r.status.name} · ${r.name}", color = c, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text("期望：${r.expected}\n实际：${r.actual}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
            SectionTitle("全部用例（${results.value.size}）")
            CardBox {
                results.value.forEachIndexed { i, r ->
                    if (i > 0) DividerLine()
                    // The status picks the tag colour: primary for PASS, error for FAIL and the
                    // muted variant for SKIP.
                    val tag = when (r.status) {
                        CheckStatus.PASS -> MaterialTheme.colorScheme.primary
                        CheckStatus.FAIL -> MaterialTheme.colorScheme.error
                        CheckStatus.SKIP -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            r.status.name,
                            color = tag,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(end = 8.dp)
                        )
                        Text(r.name, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
                    }
                    // The 40 dp start padding indents the expected and actual line under the row
                    // above it.
                    Text(
                        "期望 ${r.expected} / 实际 ${r.actual}",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 40.dp)
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** 写入 logcat：每条用例一行 + 末尾 SUMMARY */
private fun emit(list: List<CheckResult>) {
    // The counts are computed here from the list itself, independent of the screen's own counters.
    val pass = list.count { it.status == CheckStatus.PASS }
    val fail = list.count { it.status == CheckStatus.FAIL }
    val skip = list.count { it.status == CheckStatus.SKIP }
    // The opening and SUMMARY lines mark the bounds of one run, so filtering logcat on SELFTEST
    // shows each run as one block.
    Log.i("SELFTEST", "===== 自检开始（${list.size} 条）=====")
    list.forEach { Log.i("SELFTEST", it.line()) }
    Log.i("SELFTEST", "SUMMARY 通过 $pass/${list.size}（失败 $fail，跳过 $skip）")
}
