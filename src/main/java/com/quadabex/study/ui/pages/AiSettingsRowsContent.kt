/*
 * Lays out the AI part of settings as rows separated by dividers, each opening a screen or a
 * chooser. The provider row reflects whether any provider is configured, and the parallelism row
 * shows the current limit.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.quadabex.study.ui.components.DividerLine
import com.quadabex.study.ui.components.LearningContentSettings

/**
 * Builds the settings rows from hoisted state and owns none itself. Reading .value inside Content
 * makes the rows recompose when callers change that state.
 */
class AiSettingsRowsContent(
    private val hasAnyProvider: MutableState<Boolean>,
    private val primaryName: MutableState<String?>,
    private val nav: NavHostController,
    private val aiParallelism: MutableIntState,
    private val chooseParallelism: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // With no provider, the row shows a warning and an error-coloured badge; otherwise it
        // shows the primary name, or a not-set text when that name is null.
        SettingsRow(
            label = "AI 供应商",
            detail =
                if (hasAnyProvider.value) "主：" + (primaryName.value ?: "未设置") else "还没有配置，识别与解题不可用",
            badge = if (hasAnyProvider.value) null else "未配置",
            badgeColor = MaterialTheme.colorScheme.error,
            onClick = OpenProviderSettings(nav)
        )
        DividerLine()
        SettingsRow(
            label = "能力与模型",
            detail = "7 个能力槽分别用哪个模型",
            onClick = OpenCapabilityModels(nav)
        )
        DividerLine()
        SettingsRow(
            label = "AI 并行上限",
            badge = (aiParallelism.intValue.toString()),
            onClick = remember { ChooseParallelismOpener(chooseParallelism) }
        )
        DividerLine()
        // The learning content settings sit in the list as a composable of their own between
        // dividers.
        LearningContentSettings()
        DividerLine()
        SettingsRow(
            label = "记忆与图式簇",
            detail = "对话批次、偏好、来源和归簇确认",
            onClick = OpenMemoryScreen(nav)
        )
    }
}
