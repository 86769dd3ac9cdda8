package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.quadabex.study.data.DailyStatRow
import com.quadabex.study.data.Snapshot
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.SpacerS
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Lavender
import com.quadabex.study.ui.theme.Mint
import com.quadabex.study.ui.theme.Primary
import com.quadabex.study.ui.theme.SurfaceAlt
import com.quadabex.study.ui.theme.TextSecondary
import com.quadabex.study.ui.theme.TextTertiary
import com.quadabex.study.ui.theme.Ty
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Learning statistics screen: loads the figures for the chosen range in an effect and lays out the cards.
@Composable
fun P26StatsScreen(nav: NavHostController) {
    val repo = rememberRepo()
    var refreshKey by remember { mutableIntStateOf(0) }
    var rangeIndex by remember { mutableIntStateOf(0) } // 0:7天 1:30天 2:全部
    var snapshot by remember { mutableStateOf<Snapshot?>(null) }
    var stats by remember { mutableStateOf(listOf<DailyStatRow>()) }
    var subjectDist by remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    var causeDist by remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    var achievements by remember { mutableStateOf(setOf<String>()) }
    var achievementTimes by remember { mutableStateOf(mapOf<String, Long>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(refreshKey, rangeIndex) {
        loading = true; error = null
        try {
            withContext(Dispatchers.IO) {
                // 9999 stands for the "全部" range; the line below checks for it and reads from time
                // 0 instead of computing a start day.
                val days = when (rangeIndex) { 0 -> 7; 1 -> 30; else -> 9999 }
                snapshot = repo.snapshotOnce()
                val now = nowMs()
                // The window includes today, so 7 days starts at the beginning of the day six days
                // back (days - 1).
                stats = if (days >= 9999) repo.dailyStatsSince(0) else repo.dailyStatsSince(dayStart(now, -(days - 1)))
                val mistakes = repo.mistakesOnce()
                // Only mistakes with at least one linked question are counted, and mistakes with
                // no subject go under "未分类". Each mistake costs its own repository lookups, which
                // is why this runs on the IO dispatcher.
                subjectDist = mistakes.filter { m -> m.id?.let { repo.questionsOfMistake(it).isNotEmpty() } ?: false }
                    .groupBy { it.mistake.subjectId?.let { s -> repo.subjectNameOf(s) } ?: "未分类" }
                    .map { it.key to it.value.size }.sortedByDescending { it.second }
                // 错因分布
                causeDist = mistakes.filter { m -> m.mistake.errorTypeId != null }
                    .groupBy { repo.errorTypeNameOf(it.mistake.errorTypeId) }
                    .map { it.key to it.value.size }.sortedByDescending { it.second }
                // The id set drives the unlocked count. The id-to-time map is used only to check
                // whether something was unlocked today.
                achievements = repo.achievementsOnce().map { it.id }.toSet()
                achievementTimes = repo.achievementsOnce().associate { it.id to it.unlockedAt }
            }
        } catch (e: Exception) { error = e.message ?: "读取统计失败" }
        // Runs on both success and failure, so the page never stays on the loading block after an
        // error.
        loading = false
    }

    // For "全部", the recorded count comes from the snapshot total rather than from summing the
    // daily rows.
    val recorded = if (rangeIndex == 2) snapshot?.totalQuestions ?: 0 else stats.sumOf { it.added }
    val reviewed = stats.sumOf { it.reviewed }
    val correct = stats.sumOf { it.correct }
    // Integer division truncates; 2 correct out of 3 reviewed shows 66%.
    val rate = if (reviewed > 0) correct * 100 / reviewed else 0
    val streak = snapshot?.streak ?: 0

    PageScaffold("学习统计", { nav.popBackStack() }) {
        SegRow(listOf("7 天", "30 天", "全部"), rangeIndex) { rangeIndex = it }
        when {
            loading -> LoadingBlock()
            error != null -> ErrorCard(error!!)
            else -> {
                Row(Modifier.fillMaxWidth()) {
                    MetricCard("录入错题", recorded.toString(), Modifier.weight(1f))
                    MetricCard("复习次数", reviewed.toString(), Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth()) {
                    MetricCard("正确率", rate.toString() + "%", Modifier.weight(1f))
                    MetricCard("连续天数", "$streak 天", Modifier.weight(1f))
                }
                if (reviewed == 0 && recorded == 0) Hint("这一时间段还没有学习记录，慢慢来")

                SectionTitle("趋势（每天）")
                CardBox { trendContent(stats) }

                SectionTitle("学科分布")
                CardBox { subjectContent(subjectDist, nav) }

                SectionTitle("错因分布")
                CardBox { causeContent(causeDist, nav) }

                SectionTitle("成就墙")
                CardBox { achievementContent(achievements, achievementTimes) }

                SpacerS(8)
                Hint("统计仅基于本机数据")
            }
        }
        Spacer(Modifier.height(Dimens.S6))
    }
}

@Composable
private fun trendContent(rows: List<DailyStatRow>) {
    if (rows.isEmpty()) { Text("暂无记录", color = TextSecondary, style = Ty.bodySmall); return }
    // Every bar is scaled against the tallest of the three series across all days. The floor of 1
    // keeps the divisions below from dividing by zero. With maxV 20, an added value of 5 is
    // 96*5/20 = 24dp tall; small values can round down to 0dp.
    val maxV = (rows.maxOfOrNull { max(max(it.added, it.reviewed), it.dueCount) } ?: 1).coerceAtLeast(1)
    val scroll = rememberScrollState()
    Row(Modifier.fillMaxWidth().horizontalScroll(scroll)) {
        for (row in rows) {
            Column(Modifier.width(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth().height(96.dp), verticalAlignment = Alignment.Bottom) {
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                        Box(Modifier.fillMaxWidth().height((96 * row.added / maxV).dp).background(Primary))
                    }
                    Spacer(Modifier.width(2.dp))
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                        Box(Modifier.fillMaxWidth().height((96 * row.reviewed / maxV).dp).background(Mint))
                    }
                    Spacer(Modifier.width(2.dp))
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                        Box(Modifier.fillMaxWidth().height((96 * row.dueCount / maxV).dp).background(Lavender))
                    }
                }
                // Drops the first five characters of the day key, so a key shorter than that
                // throws.
                Text(row.dayKey.substring(5), style = Ty.labelSmall, fontSize = 9.sp, maxLines = 1)
            }
        }
    }
}

@Composable
private fun ColumnScope.subjectContent(subjectDist: List<Pair<String, Int>>, nav: NavHostController) {
    if (subjectDist.isEmpty()) { Text("暂无已判定的错题数据", color = TextSecondary, style = Ty.bodySmall); return }
    // The total covers only the five subjects shown, so the bars and pie are shares of those five,
    // not of all mistakes.
    val top = subjectDist.take(5); val total = top.sumOf { it.second }
    for ((name, count) in top) SingleBar(name, count, total)
    SubjectPieChart(top)
    TextButton(onClick = { nav.navigate(Routes.DRILL) }) { Text("开始点练", style = Ty.labelMedium, color = Primary) }
}

@Composable
private fun ColumnScope.causeContent(causeDist: List<Pair<String, Int>>, nav: NavHostController) {
    if (causeDist.isEmpty()) { Text("暂无错因数据", color = TextSecondary, style = Ty.bodySmall); return }
    val top5 = causeDist.take(5)
    // maxOf is safe here because the empty list has already returned above.
    val maxV = top5.maxOf { it.second }
    top5.forEachIndexed { i, (name, count) ->
        val color = barPalette[i % barPalette.size]
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(color))
            Spacer(Modifier.width(6.dp))
            Text(name, style = Ty.labelMedium, modifier = Modifier.weight(1f))
            Text(count.toString(), style = Ty.labelMedium)
        }
        Box(Modifier.fillMaxWidth().height(8.dp).background(SurfaceAlt)) {
            // The fill is relative to the largest cause, so that cause spans the full width. With
            // a maximum of 8, a count of 2 fills 0.25.
            Box(Modifier.fillMaxHeight().fillMaxWidth(count / maxV.coerceAtLeast(1).toFloat()).background(color))
        }
    }
    TextButton(onClick = { nav.navigate(Routes.REVISIT) }) { Text("查看题目", style = Ty.labelMedium, color = Primary) }
}

@Composable
private fun ColumnScope.achievementContent(achievements: Set<String>, achievementTimes: Map<String, Long>) {
    val total = 10 // 固定预置成就数
    val unlocked = achievements.size
    val progress = if (total > 0) unlocked / total.toFloat() else 0f
    // progress * total turns back into the unlocked count, truncated to an Int.
    SingleBar("已解锁 $unlocked / $total 枚", (progress * total).toInt(), total)
    if (unlocked == 0) Text("第一次整理错题后解锁「起步」", style = Ty.bodySmall, color = TextTertiary)
    else {
        // 用解锁时间判断“今天已领 / 待领奖励”
        val today = dayStart(nowMs(), 0)
        // Any unlock at or after the start of today counts as new today.
        val hasNewToday = achievementTimes.values.any { it >= today }
        if (hasNewToday) Text("今天已领新成就奖励", style = Ty.bodySmall, color = TextSecondary, modifier = Modifier.padding(top = 8.dp))
    }
}
