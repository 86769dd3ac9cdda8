/*
 * Handles a tap on one settings search result as a no-argument function. It first clears the
 * shared query text. It then either navigates to the hit's route or, when the route is null,
 * dispatches on the hit's inline key. Most keys raise a dialog flag, two keys flip a boolean and
 * persist it on the IO dispatcher, and "reminder" passes the inverted reminder state to
 * onReminderToggle.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 搜索结果行点击：先清空搜索词；有 route 直接跳，否则按 inline 执行对应设置项的操作。 */
internal class SettingRowClick(
    private val hit: SettingHit,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val settingsQuery: MutableState<String>,
    private val chooseFont: MutableState<Boolean>,
    private val chooseTheme: MutableState<Boolean>,
    private val chooseJudge: MutableState<Boolean>,
    private val chooseIntensity: MutableState<Boolean>,
    private val chooseDailyMinutes: MutableState<Boolean>,
    private val chooseParallelism: MutableState<Boolean>,
    private val chooseTime: MutableState<Boolean>,
    private val autoExpand: MutableState<Boolean>,
    private val settings: SettingsStore,
    private val reduceMotion: MutableState<Boolean>,
    private val confirmClearCache: MutableState<Boolean>,
    private val showChatUi: MutableState<Boolean>,
    private val reminderEnabled: MutableState<Boolean>,
    private val context: Context,
    private val notifPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val reminderTime: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // The query is cleared before any branch, so even a tap whose inline key matches no case
        // still resets it.
        settingsQuery.value = ""
        val r = hit.route
        // A non-null route takes priority, and inline is not read in that case.
        if (r != null) nav.navigate(r) else {
            when (hit.inline) {
                "font" -> chooseFont.value = true
                "theme" -> chooseTheme.value = true
                "judge" -> chooseJudge.value = true
                "intensity" -> chooseIntensity.value = true
                "autoExpand" -> {
                    autoExpand.value = !autoExpand.value
                    // The flipped value is captured before launching, so the coroutine saves
                    // exactly what was just set: false becomes true, and true is passed to
                    // saveAutoExpand.
                    val expand = autoExpand.value
                    // The state changes immediately, while the write runs later off the main
                    // thread with no result awaited here.
                    scope.launch(Dispatchers.IO) { settings.saveAutoExpand(expand) }
                }
                "dailyMinutes" -> chooseDailyMinutes.value = true
                "aiParallelism" -> chooseParallelism.value = true
                "reminderTime" -> chooseTime.value = true
                "reduceMotion" -> {
                    reduceMotion.value = !reduceMotion.value
                    // This uses the same flip-then-capture order as autoExpand.
                    val reduce = reduceMotion.value
                    scope.launch(Dispatchers.IO) { settings.saveReduceMotion(reduce) }
                }
                "clearCache" -> confirmClearCache.value = true
                "chatUi" -> showChatUi.value = true
                "reminder" ->
                    onReminderToggle(
                        context,
                        notifPermissionLauncher,
                        scope,
                        reminderEnabled,
                        settings,
                        reminderTime,
                        !reminderEnabled.value
                    )
            }
        }
    }
}
