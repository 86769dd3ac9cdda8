package com.quadabex.study.nav

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

// 临时占位：各区域在 nav/<Area>Routes.kt 写出真实路由函数后删去这里的同名函数。

@Composable
internal fun ReviewContent(nav: NavHostController) = Text("Review")

@Composable
internal fun ReviewRunContent(nav: NavHostController) = Text("ReviewRun")

@Composable
internal fun ReviewResultContent(nav: NavHostController) = Text("ReviewResult")

@Composable
internal fun PracticeScopeContent(nav: NavHostController) = Text("PracticeScope")

@Composable
internal fun PracticeRunContent(nav: NavHostController) = Text("PracticeRun")

@Composable
internal fun PracticeResultContent(nav: NavHostController) = Text("PracticeResult")

@Composable
internal fun SettingsContent(nav: NavHostController) = Text("Settings")

@Composable
internal fun MemoryContent(nav: NavHostController) = Text("Memory")

@Composable
internal fun BackupContent(nav: NavHostController) = Text("Backup")

@Composable
internal fun AboutContent(nav: NavHostController) = Text("About")

@Composable
internal fun FeedbackContent(nav: NavHostController) = Text("Feedback")

@Composable
internal fun ErrorCodesContent(nav: NavHostController) = Text("ErrorCodes")

@Composable
internal fun SelftestContent(nav: NavHostController) = Text("Selftest")

@Composable
internal fun CompanionContent(nav: NavHostController) = Text("Companion")
