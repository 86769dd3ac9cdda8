/*
 * Each entry forwards the controller to its settings-area page. ErrorCodesContent alone reads a
 * route argument, the code string from the current back-stack entry. A missing code becomes empty,
 * so the error-code page always gets a non-null starting value.
 */
package com.quadabex.study.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quadabex.study.ui.pages.P24SettingsScreen
import com.quadabex.study.ui.pages.P27AboutScreen
import com.quadabex.study.ui.pages.P28FeedbackScreen
import com.quadabex.study.ui.pages.P31BackupScreen
import com.quadabex.study.ui.pages.P32SelfTestScreen
import com.quadabex.study.ui.pages.P33ErrorCodeScreen

// 设置、关于、反馈、备份恢复、错误码知识库、自测页面的路由入口。

@Composable
internal fun SettingsContent(nav: NavHostController) = P24SettingsScreen(nav)

@Composable
internal fun BackupContent(nav: NavHostController) = P31BackupScreen(nav)

/** 路由里的 code 作为错误码页的初始错误码。 */
@Composable
internal fun ErrorCodesContent(nav: NavHostController) =
    P33ErrorCodeScreen(nav, nav.currentBackStackEntry?.arguments?.getString("code").orEmpty())

@Composable
internal fun SelftestContent(nav: NavHostController) = P32SelfTestScreen(nav)

@Composable
internal fun AboutContent(nav: NavHostController) = P27AboutScreen(nav)

@Composable
internal fun FeedbackContent(nav: NavHostController) = P28FeedbackScreen(nav)
