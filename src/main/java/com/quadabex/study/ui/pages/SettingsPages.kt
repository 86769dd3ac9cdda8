/*
 * Builds the settings page, which has a search box over SETTING_HITS and cards for appearance,
 * review, AI, data and other settings. P24SettingsScreen reads the starting values from
 * SettingsStore when first composed and holds them in remembered states. Each choice dialog
 * updates its local state first and then writes the store on the IO dispatcher. Turning reminders
 * on also asks for the notification permission when it is missing, and the permission callback
 * switches reminders back off if the request is refused. Counts and provider data are loaded by
 * loadSettingsState in an effect keyed on tick, which ClearChatRecords also receives.
 */
package com.quadabex.study.ui.pages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.ThemeMode
import com.quadabex.study.util.Reminders
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 主题的显示名。 */
internal fun themeLabel(value: String): String = ThemeMode.of(value).label

/** 设置搜索的条目：有 route 的直接跳转，其余按 inline 在本页执行（见 SettingRowClick）。 */
internal val SETTING_HITS = listOf(
    SettingHit("外观", "外观", "主题 深色 浅色 夜间", inline = "theme"),
    SettingHit("字号", "外观", "字体 文字大小", inline = "font"),
    SettingHit("减少动画", "外观", "动画 转场", inline = "reduceMotion"),
    SettingHit("对话界面", "外观", "气泡 头像 聊天", inline = "chatUi"),
    SettingHit("复习提醒", "复习", "通知 提醒", inline = "reminder"),
    SettingHit("提醒时间", "复习", "时间 闹钟", inline = "reminderTime"),
    SettingHit("复习强度", "复习", "间隔 强度", inline = "intensity"),
    SettingHit("每日复习时间", "复习", "分钟 时长", inline = "dailyMinutes"),
    SettingHit("判分方式", "复习", "AI 判分 自判", inline = "judge"),
    SettingHit("答案自动展开", "复习", "解析 展开", inline = "autoExpand"),
    SettingHit("AI 供应商", "AI", "模型 API Key 供应商", route = "providers"),
    SettingHit("能力模型绑定", "AI", "模型 绑定 能力", route = "bindings"),
    SettingHit("AI 并发数", "AI", "并发 并行", inline = "aiParallelism"),
    SettingHit("智库", "AI", "记忆 变式审核", route = "memory"),
    SettingHit("数据与备份", "数据", "备份 恢复 存储", route = "backup"),
    SettingHit("导出错题卷", "数据", "PDF 导出 打印", route = "export"),
    SettingHit("回收站", "数据", "删除 恢复", route = "trash"),
    SettingHit("清理缓存", "数据", "缓存 空间", inline = "clearCache"),
    SettingHit("关于与帮助", "其他", "版本 说明 隐私", route = "about"),
    SettingHit("问题反馈", "其他", "反馈 诊断", route = "feedback"),
    SettingHit("错误码查询", "其他", "错误码 报错", route = "errorCodes?code="),
)

/** 打开供应商列表。 */
internal class OpenProviderSettings(private val nav: NavHostController) : () -> Unit {
    // Uses the same route string as the "AI 供应商" entry in SETTING_HITS.
    override fun invoke() = nav.navigate("providers")
}

/** 打开能力模型绑定页。 */
internal class OpenCapabilityModels(private val nav: NavHostController) : () -> Unit {
    /**
     * Uses the same route string as the "能力模型绑定" entry in SETTING_HITS.
     */
    override fun invoke() = nav.navigate("bindings")
}

/** 打开 AI 并发数选择。 */
internal class ChooseParallelismOpener(private val chooseParallelism: MutableState<Boolean>) : () -> Unit {
    /**
     * Only opens the dialog. The chosen value is handled by the "AI 并发数" ChoiceDialog in
     * P24SettingsScreen.
     */
    override fun invoke() { chooseParallelism.value = true }
}

/**
 * coroutineScope hands PutAutoExpandAnswer a scope and suspends until every coroutine launched
 * into that scope has finished.
 */
internal suspend fun SettingsStore.saveAutoExpand(value: Boolean) = coroutineScope { PutAutoExpandAnswer(this@saveAutoExpand, value)(this) }

/**
 * Same pattern as saveAutoExpand, using PutReduceMotion.
 */
internal suspend fun SettingsStore.saveReduceMotion(value: Boolean) = coroutineScope { PutReduceMotion(this@saveReduceMotion, value)(this) }

/**
 * 复习提醒开关：开启时先确认通知权限（没有就去申请，被拒时由权限回调关掉开关），
 * 写入 reminderEnabled，并按 reminderTime 排上每日闹钟；关闭时取消闹钟。
 */
internal fun onReminderToggle(
    context: Context,
    notifPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    reminderEnabled: MutableState<Boolean>,
    settings: SettingsStore,
    reminderTime: MutableState<String>,
    enabled: Boolean,
) {
    // The switch flips at once. If the permission is refused, the launcher callback later sets it
    // back to false.
    reminderEnabled.value = enabled
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
    // request. The save and scheduling below run without waiting for the user's answer.
    if (enabled && Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    // reminderTime.value is read when this coroutine runs, so the alarm uses the time selected at
    // that moment.
    scope.launch(Dispatchers.IO) {
        settings.putBool("reminderEnabled", enabled)
        if (enabled) Reminders.schedule(context, reminderTime.value) else Reminders.cancel(context)
    }
}

/** 一组选项的选择框：点一项即回调并关闭。 */
@Composable
private fun ChoiceDialog(title: String, open: MutableState<Boolean>, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    // A closed dialog composes nothing.
    if (!open.value) return
    AlertDialog(
        onDismissRequest = { open.value = false },
        title = { Text(title) },
        text = {
            Column {
                // Each pair is (stored value, label). open is cleared before onPick, so a callback
                // may set it again to keep the dialog showing.
                options.forEach { (value, label) ->
                    Text(label, Modifier.fillMaxWidth().clickable { open.value = false; onPick(value) }.padding(vertical = Dimens.s3))
                }
            }
        },
        confirmButton = { TextButton(onClick = { open.value = false }) { Text("取消") } },
    )
}

/** 设置页：搜索、外观、复习、AI、数据与其他分区。 */
@Composable
fun P24SettingsScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val settings = repo.settings
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starting values are read directly from the store on first composition, with defaults such as
    // "system" for the theme and "20:00" for the reminder time.
    val theme = remember { mutableStateOf(settings.getString("theme", "system")) }
    val fontSize = remember { mutableStateOf(settings.getString("fontSize", "standard")) }
    val reduceMotion = remember { mutableStateOf(settings.getBool("reduceMotion", false)) }
    val reminderEnabled = remember { mutableStateOf(settings.getBool("reminderEnabled", false)) }
    val reminderTime = remember { mutableStateOf(settings.getString("reminderTime", "20:00")) }
    val intensity = remember { mutableStateOf(settings.getString("reviewIntensity", "standard")) }
    // Kept as a string so it matches the string option keys "0" to "50" in the limit dialog.
    val dailyLimit = remember { mutableStateOf(settings.getInt("dailyReviewLimit", 0).toString()) }
    val dailyMinutes = remember { mutableIntStateOf(settings.getDailyReviewMinutes()) }
    val judgeMode = remember { mutableStateOf(settings.getString("judgeMode", "ai")) }
    val autoExpand = remember { mutableStateOf(settings.getBool("autoExpandAnswer", false)) }
    val aiParallelism = remember { mutableIntStateOf(settings.getAiParallelism()) }
    // These four states start empty and are filled by loadSettingsState.
    val questionCount = remember { mutableIntStateOf(0) }
    val primaryName = remember { mutableStateOf<String?>(null) }
    val hasAnyProvider = remember { mutableStateOf(false) }
    val companionCount = remember { mutableIntStateOf(0) }
    val settingsQuery = remember { mutableStateOf("") }
    val chooseTheme = remember { mutableStateOf(false) }
    val chooseFont = remember { mutableStateOf(false) }
    val chooseIntensity = remember { mutableStateOf(false) }
    val chooseLimit = remember { mutableStateOf(false) }
    val chooseDailyMinutes = remember { mutableStateOf(false) }
    val chooseJudge = remember { mutableStateOf(false) }
    val chooseTime = remember { mutableStateOf(false) }
    val chooseParallelism = remember { mutableStateOf(false) }
    val showChatUi = remember { mutableStateOf(false) }
    val confirmClearCache = remember { mutableStateOf(false) }
    val confirmClearCompanion = remember { mutableStateOf(false) }
    // Key of the reload effect. Changing its value makes loadSettingsState run again.
    val tick = remember { mutableIntStateOf(0) }
    // Called with the user's answer to the permission request started in onReminderToggle.
    val notifPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            reminderEnabled.value = false
            // A refusal undoes the toggle in storage as well, through disableReminder, and cancels
            // any alarm already scheduled.
            scope.launch(Dispatchers.IO) { disableReminder(settings); Reminders.cancel(context) }
        }
    }
    // Runs on first composition and again each time tick changes, doing the loading on IO.
    LaunchedEffect(tick.intValue) {
        withContext(Dispatchers.IO) { loadSettingsState(repo, questionCount, primaryName, hasAnyProvider, companionCount) }
    }
    // 选择框写入设置，SettingsStore.revision 随之变化，MainActivity 据此重建外观。
    fun put(key: String, value: String) = scope.launch(Dispatchers.IO) { settings.putString(key, value) }

    PageScaffold("设置") {
        OutlinedTextField(settingsQuery.value, { settingsQuery.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("搜索设置") }, singleLine = true)
        // Trimmed, so a query of only spaces shows no search card.
        val q = settingsQuery.value.trim()
        if (q.isNotEmpty()) {
            // Matching hits appear in a card above all the sections. settingHitsColumn receives
            // every dialog flag and state it needs to act on a hit directly from this page.
            CardBox(content = settingHitsColumn(
                SETTING_HITS.filter { it.matches(q) }, nav, scope, settingsQuery, chooseFont, chooseTheme, chooseJudge,
                chooseIntensity, chooseDailyMinutes, chooseParallelism, chooseTime, autoExpand, settings, reduceMotion,
                confirmClearCache, showChatUi, reminderEnabled, context, notifPermissionLauncher, reminderTime,
            ))
        }
        SectionTitle("外观")
        // P24SettingsSectionContent returns content that is invoked with the card's scope as
        // receiver.
        CardBox { P24SettingsSectionContent(theme, chooseTheme, fontSize, chooseFont, reduceMotion, scope, settings, showChatUi)(this) }
        SectionTitle("复习")
        CardBox {
            ReviewSettingsContent(
                reminderTime, reminderEnabled, intensity, chooseIntensity, dailyLimit, chooseLimit, dailyMinutes,
                chooseDailyMinutes, hasAnyProvider, judgeMode, chooseJudge, chooseTime, autoExpand, settings, context,
                notifPermissionLauncher, scope, nav,
            )
        }
        SectionTitle("AI")
        CardBox { with(AiSettingsRowsContent(hasAnyProvider, primaryName, nav, aiParallelism, chooseParallelism)) { Content() } }
        SectionTitle("数据")
        CardBox { DataSettingsContent(nav, confirmClearCache, companionCount, confirmClearCompanion) }
        SectionTitle("其他")
        CardBox { SettingsRowsContent(nav)(this) }
    }

    // Each selection updates the local state shown in the row, then persists the value through
    // put.
    ChoiceDialog("外观", chooseTheme, ThemeMode.entries.map { it.key to it.label }) { theme.value = it; put("theme", it) }
    ChoiceDialog("字号", chooseFont, listOf("standard" to "标准", "large" to "大")) { fontSize.value = it; put("fontSize", it) }
    ChoiceDialog("复习强度", chooseIntensity, listOf("compact", "standard", "loose").map { it to intensityLabel(it) }) {
        intensity.value = it; put("reviewIntensity", it)
    }
    // "0" is one of the offered limits, and limitLabel supplies its label.
    ChoiceDialog("每日复习上限", chooseLimit, listOf("0", "10", "20", "30", "50").map { it to limitLabel(it) }) {
        dailyLimit.value = it; put("dailyReviewLimit", it)
    }
    ChoiceDialog("每日复习时间", chooseDailyMinutes, listOf(0, 15, 30, 45, 60).map { "$it" to dailyMinutesLabel(it) }) {
        // The option key is a string, so it is converted back to Int for both the state and
        // setDailyReviewMinutes.
        dailyMinutes.intValue = it.toInt(); scope.launch(Dispatchers.IO) { settings.setDailyReviewMinutes(it.toInt()) }
    }
    ChoiceDialog("判分方式", chooseJudge, listOf("ai" to "AI 判分", "self" to "自判")) { judgeMode.value = it; put("judgeMode", it) }
    ChoiceDialog("提醒时间", chooseTime, listOf("07:00", "12:00", "18:00", "20:00", "21:30").map { it to it }) {
        reminderTime.value = it; put("reminderTime", it)
        // When reminders are on, the alarm is rescheduled at once with the new time, while put
        // writes that time on IO.
        if (reminderEnabled.value) Reminders.schedule(context, it)
    }
    // Passed to SaveParallelismClick to track a save in progress and a failed save.
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf(false) }
    ChoiceDialog("AI 并发数", chooseParallelism, listOf(1, 4, 8, 20, 64).map { "$it" to "$it" }) {
        // ChoiceDialog has just closed the dialog, and this reopens it, so it stays visible while
        // SaveParallelismClick works with chooseParallelism, saving and saveError.
        chooseParallelism.value = true
        SaveParallelismClick(it.toInt(), scope, saving, settings, aiParallelism, chooseParallelism, saveError)()
    }
    // The chat-appearance controls sit in a scrolling column so long content fits inside the
    // dialog.
    if (showChatUi.value) {
        AlertDialog(
            onDismissRequest = { showChatUi.value = false },
            title = { Text("对话界面") },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { ChatLookControls(settings) } },
            confirmButton = { TextButton(onClick = { showChatUi.value = false }) { Text("完成") } },
        )
    }
    // Confirming closes the dialog first, then clears the cache in the page's coroutine scope.
    if (confirmClearCache.value) {
        AlertDialog(
            onDismissRequest = { confirmClearCache.value = false },
            title = { Text("清理缓存？") },
            confirmButton = { TextButton(onClick = { confirmClearCache.value = false; scope.launch { clearCacheAndToast(context, repo) } }) { Text("清理") } },
            dismissButton = { TextButton(onClick = { confirmClearCache.value = false }) { Text("取消") } },
        )
    }
    if (confirmClearCompanion.value) {
        AlertDialog(
            onDismissRequest = { confirmClearCompanion.value = false },
            title = { Text("清空学习伙伴对话记录？") },
            confirmButton = {
                TextButton(onClick = { confirmClearCompanion.value = false; scope.launch { ClearChatRecords(context, repo, tick)(this) } }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { confirmClearCompanion.value = false }) { Text("取消") } },
        )
    }
}
