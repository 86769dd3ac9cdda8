/*
 * Each entry takes only the navigation controller and hands it straight to its page screen. None
 * of them reads anything from the back-stack entry, so these adapters only choose which screen to
 * show.
 */
package com.quadabex.study.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quadabex.study.ui.pages.P17AnalysisScreen
import com.quadabex.study.ui.pages.P18KpMapScreen
import com.quadabex.study.ui.pages.P25ExportScreen
import com.quadabex.study.ui.pages.P26StatsScreen

// 错题分析、知识点图谱、学习统计、导出错题卷四个页面的路由入口（均无路由参数）。

@Composable
internal fun AnalysisContent(nav: NavHostController) = P17AnalysisScreen(nav)

@Composable
internal fun KpmapContent(nav: NavHostController) = P18KpMapScreen(nav)

@Composable
internal fun StatsContent(nav: NavHostController) = P26StatsScreen(nav)

@Composable
internal fun ExportContent(nav: NavHostController) = P25ExportScreen(nav)
