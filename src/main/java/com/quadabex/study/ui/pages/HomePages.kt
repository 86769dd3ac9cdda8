/*
 * Three Compose screens share one repo from rememberRepo and route with NavHostController. The
 * launch screen reads the firstLaunchDone flag on the IO dispatcher, waits, then sends the user to
 * onboarding or home and clears the back stack. The onboarding pager sets that flag when it
 * finishes and goes home. On failure, the launch screen shows an error card whose retry bumps a
 * key to rerun the load, plus a diagnostics export. The home screen runs two independent IO loads
 * into shared state holders; each flips its own loaded flag so its skeleton placeholders are
 * swapped for real content on their own schedule.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.nav.R
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.SkeletonBar
import com.quadabex.study.ui.components.SkeletonCard
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.Dates
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ============================================================
// P1 启动页 / P2 引导页 / P3 首页
// ============================================================

// ---------- P1 启动页 ----------

/**
 * P1 启动页：显示「无悔 / 错过的题，不再重来」；320ms 后导航，
 * 据 firstLaunchDone 分流；数据库失败时显示错误卡（可重试）与「导出诊断信息」。
 */
@Composable
fun P01LaunchScreen(nav: NavHostController) {
    val repo = rememberRepo()
    // A null value means no error; a non-null message makes the error block below render.
    var failure by remember { mutableStateOf<String?>(null) }
    // Incrementing this key restarts the LaunchedEffect, so a retry reruns the whole load, delay
    // and routing sequence.
    var retryKey by remember { mutableIntStateOf(0) }
    // Holds the text of the last export result for the Hint; the effect does not reset it, so it
    // survives retries.
    var diagnostics by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs on first composition and again for each retryKey value; clearing failure first hides
    // the error card while the new attempt is in progress.
    LaunchedEffect(retryKey) {
        failure = null
        // runCatching turns a thrown exception into a Result instead of crashing the effect; a
        // missing key reads as false, which routes to onboarding.
        val loaded = withContext(Dispatchers.IO) {
            runCatching { repo.settings.getBool("firstLaunchDone", false) }
        }
        // The wait comes after the read, so the splash shows for the read time plus 320 ms. This
        // also applies when the read failed, so the error card appears 320 ms later.
        delay(320L)
        // popUpTo(0) with inclusive removes every back-stack entry, so Back from onboarding or
        // home cannot return to this splash screen.
        loaded
            .onSuccess { done ->
                if (!done) nav.navigate("onboard") { popUpTo(0) { inclusive = true } }
                else nav.navigate("home") { popUpTo(0) { inclusive = true } }
            }
            .onFailure { failure = it.message ?: "数据库无法打开" }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "无悔",
                color = MaterialTheme.colorScheme.primary,
                fontSize = TextSizes.statNumber,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(Dimens.s2))
            Text(
                text = "错过的题，不再重来",
                fontSize = TextSizes.aux,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Dimens.s6))
            // The error card, export link and export result are composed only while failure holds
            // a message.
            failure?.let { msg ->
                ErrorCard("数据初始化失败：$msg", onRetry = { retryKey++ })
                TextLink("导出诊断信息", onClick = {
                    scope.launch {
                        // The export runs on IO and always yields a display string: the exported
                        // file's name on success or the exception message on failure.
                        diagnostics = withContext(Dispatchers.IO) {
                            runCatching { "已导出：" + repo.exportDiagnosticsZip().name }.getOrElse { "导出失败：${it.message}" }
                        }
                    }
                })
                diagnostics?.let { Hint(it) }
            }
            Spacer(Modifier.height(Dimens.minTouch))
            Text(
                text = "v1.0.0",
                fontSize = TextSizes.note,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// ---------- P2 引导页 ----------

/**
 * P2 引导页：3 页 HorizontalPager。每页：插画 + 标题 + 正文；
 * 底部页点（当前 primary / 其余 surfaceVariant）；其下「跳过」，再下为主按钮「下一步」（末页「开始使用」）。
 */
@Composable
fun P02OnboardScreen(nav: NavHostController) {
    val repo = rememberRepo()
    // Each pair is title to body text; the pager page count and the dot count are both taken from
    // this list's size.
    val pages = listOf(
        "拍一下，错题就清楚了" to "自动校正、增强、识别文字与公式，图形也原样保留。",
        "按你的遗忘节奏复习" to "到点提醒你复习，答对延长间隔，答错自动重排。",
        "用你自己的 AI" to "填入自己的 API Key，识别、解题、出题、答疑都由你选的模型完成。",
    )
    val pager = rememberPagerState(pageCount = { pages.size })
    val scope = rememberCoroutineScope()
    // The flag write is launched in the background and navigation happens immediately without
    // waiting. A failed write is swallowed by runCatching, which leaves the flag unset and shows
    // onboarding again on the next launch.
    fun finish() {
        scope.launch(Dispatchers.IO) { runCatching { repo.settings.putBool("firstLaunchDone", true) } }
        nav.navigate("home") { popUpTo(0) { inclusive = true } }
    }
    PageScaffold(title = "", onBack = null, scrollable = false) {
        // weight(1f) lets the pager take the space left over, which pushes the dots and buttons to
        // the bottom.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(Dimens.s6),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(160.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, Shapes.card),
                )
                Spacer(Modifier.height(Dimens.s6))
                Text(
                    text = pages[page].first,
                    fontSize = TextSizes.pageTitle,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(Dimens.s3))
                Text(
                    text = pages[page].second,
                    fontSize = TextSizes.body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
        ) {
            // Draws one dot per page; the dot matching pager.currentPage is drawn in primary.
            // Because currentPage is pager state, the highlight follows swipes.
            pages.indices.forEach { i ->
                Box(
                    modifier = Modifier
                        .padding(Dimens.s1)
                        .size(Dimens.s2)
                        .background(
                            if (i == pager.currentPage) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant
                            },
                            Shapes.chip,
                        ),
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = Dimens.s2),
        ) {
            // Skip calls finish from any page, with the same effect as completing the last page.
            SecondaryButton("跳过", onClick = { finish() })
        }
        // The label and the action are both decided by the current page. Only non-last pages
        // scroll, so currentPage + 1 never passes lastIndex, e.g. page 1 of 0..2 animates to 2.
        PrimaryButton(
            text = if (pager.currentPage == pages.lastIndex) "开始使用" else "下一步",
            onClick = {
                if (pager.currentPage == pages.lastIndex) finish()
                else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
            },
        )
    }
}

// ---------- P3 首页 ----------

/**
 * P3 首页：问候行 / 待复习卡 / 4 动作卡 / 学习统计卡 / 统计一行文字 / 最近错题。
 * 无 AI 时显示「启用智能批改」卡。全部查询在 IO 协程。
 */
@Composable
fun P03HomeScreen(nav: NavHostController) {
    val repo = rememberRepo()
    // These stay as state objects rather than `by` delegates so the same instances can be handed
    // to the loaders and read by the content builders.
    val dueCount = remember { mutableIntStateOf(0) }
    val recent = remember { mutableStateOf<List<Question>>(emptyList()) }
    val addedThisWeek = remember { mutableIntStateOf(0) }
    val mastered = remember { mutableIntStateOf(0) }
    val streak = remember { mutableIntStateOf(0) }
    val hasAi = remember { mutableStateOf(false) }
    var refreshKey by remember { mutableIntStateOf(0) }
    // 待复习卡片与统计/最近错题独立加载、独立渲染：各自的 IO 查询完成后立即替换骨架占位。
    var dueLoaded by remember { mutableStateOf(false) }
    var statsLoaded by remember { mutableStateOf(false) }

    // The two effects are separate so neither load waits on the other. Each flag is set back on
    // the composition's thread after its withContext returns. A later refreshKey change reloads
    // without resetting the flags, so the old content stays visible in the meantime.
    LaunchedEffect(refreshKey) {
        // HomeDueCountLoader is built with the due-count and hasAi holders and then invoked;
        // dueLoaded flips only after it returns.
        withContext(Dispatchers.IO) { HomeDueCountLoader(repo, dueCount, hasAi)() }
        dueLoaded = true
    }
    LaunchedEffect(refreshKey) {
        withContext(Dispatchers.IO) { HomeStatsLoader(repo, recent, addedThisWeek, mastered, streak)() }
        statsLoaded = true
    }

    // Uses the device-local hour at composition time: 10:59 gives 早上好, 11:00 gives 下午好, and hours
    // 0–5 and 18–23 give 晚上好.
    val greeting = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 6..10 -> "早上好"
        in 11..17 -> "下午好"
        else -> "晚上好"
    }

    PageScaffold(
        title = greeting,
        topActions = {
            IconButton(onClick = { nav.navigate("search") }) {
                Icon(Icons.Outlined.Search, contentDescription = "搜索")
            }
            IconButton(onClick = { nav.navigate("settings") }) {
                Icon(Icons.Outlined.Settings, contentDescription = "设置")
            }
        },
    ) {
        // 待复习卡：加载前显示骨架卡
        if (!dueLoaded) {
            SkeletonCard(2)
        } else {
            // The value built by HomeReviewContent is kept across recompositions and rebuilt only
            // when nav changes, then invoked with the CardBox receiver. dueCount is passed as the
            // state object so later reads see current values.
            CardBox { remember(nav) { HomeReviewContent(dueCount, nav) }.invoke(this) }
        }

        // 4 动作卡
        Row(modifier = Modifier.fillMaxWidth()) {
            ActionCard("拍照录题", "📷", Modifier.weight(1f)) { nav.navigate("capture") }
            ActionCard("相册导入", "🖼", Modifier.weight(1f)) { nav.navigate(R.capture(true)) }
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            ActionCard("AI 针对练习", "🎯", Modifier.weight(1f)) { nav.navigate(R.practiceScope()) }
            ActionCard("错题分析", "📊", Modifier.weight(1f)) { nav.navigate("analysis") }
        }

        // 学习统计卡：整卡可点击
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Dimens.s2)
                .clickable(onClick = { nav.navigate("stats") }),
            shape = Shapes.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            Column(modifier = Modifier.padding(Dimens.s4)) {
                Text("学习统计", fontSize = TextSizes.body, fontWeight = FontWeight.Medium)
            }
        }

        // 无 AI 时的启用卡：待复习数据加载后据 hasAi 渲染
        if (dueLoaded && !hasAi.value) {
            // Waits for dueLoaded so the card is not flashed while hasAi still holds its initial
            // false; it is built and invoked the same way as the review content.
            CardBox { remember(nav) { HomeNoAiContent(nav) }.invoke(this) }
        }

        // 统计一行文字（整行可点击），未加载时显示骨架
        if (!statsLoaded) {
            SkeletonBar(
                Dimens.s3,
                0.78f,
                Modifier.padding(vertical = Dimens.s3),
            )
        } else {
            // With 3 added, 5 mastered and a 2-day streak this reads "本周新增 3 ｜ 已掌握 5 ｜ 连续 2 天";
            // the row's click target matches the statistics card.
            Text(
                text = "本周新增 ${addedThisWeek.intValue} ｜ 已掌握 ${mastered.intValue} ｜ 连续 ${streak.intValue} 天",
                fontSize = TextSizes.note,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { nav.navigate("stats") })
                    .padding(vertical = Dimens.s3),
            )
        }

        // 最近错题
        SectionTitle("最近错题")
        // Checking the loaded flag before emptiness keeps the empty state from showing during the
        // initial load, when recent is still its initial empty list.
        if (!statsLoaded) {
            // 与统计同一次 IO 加载，未完成时以骨架占位
            repeat(2) { SkeletonCard(2) }
        } else if (recent.value.isEmpty()) {
            EmptyState(
                title = "还没有错题，拍一张试试",
                actionText = "拍照录题",
                onAction = { nav.navigate("capture") },
            )
        } else {
            // Each card opens its question's detail route. The headline is the first 40 characters
            // of the stem, and the supporting line appends the first knowledge-point name when one
            // exists, e.g. subject "数学" plus "函数" shows "数学 · 函数".
            recent.value.forEach { q ->
                CardBox(modifier = Modifier.clickable(onClick = { nav.navigate(R.detail(q.id)) })) {
                    ListItem(
                        leadingContent = { Text("📕", fontSize = TextSizes.pageTitle) },
                        headlineContent = { Text(q.stem.take(40), maxLines = 2) },
                        supportingContent = {
                            Text(q.subjectName + (q.kpNames.firstOrNull()?.let { " · $it" } ?: ""))
                        },
                        trailingContent = {
                            Text(Dates.dayKey(q.createdAt).substring(5))
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // The "view all" link is shown only when at least one recent question exists.
            TextLink("查看全部 →", onClick = { nav.navigate(R.BOOK) })
        }
    }
}

/**
 * Small tappable card with an emoji above a label. The caller passes weight(1f) in the modifier,
 * so the two cards in a row split the width equally. Padding is applied before clickable, so the
 * outer gap is not part of the click area.
 */
@Composable
private fun ActionCard(
    label: String,
    emoji: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Card(
        modifier = modifier.padding(Dimens.s1).clickable(onClick = onClick),
        shape = Shapes.card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationCard),
    ) {
        Column(
            modifier = Modifier.padding(Dimens.s4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(emoji, fontSize = TextSizes.pageTitle)
            Spacer(Modifier.height(Dimens.s2))
            Text(label, fontSize = TextSizes.body, fontWeight = FontWeight.Medium)
        }
    }
}
