/*
 * Forwards the controller to the memory and companion pages. The companion entry also passes in
 * the values that rememberRepo() and rememberBrain() return during composition.
 */
package com.quadabex.study.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.pages.MemoryScreen
import com.quadabex.study.ui.pages.P30CompanionScreen

// 记忆管理与学伴聊天两个页面的路由入口（均无路由参数）。

@Composable
internal fun MemoryContent(nav: NavHostController) = MemoryScreen(nav)

@Composable
internal fun CompanionContent(nav: NavHostController) = P30CompanionScreen(nav, rememberRepo(), rememberBrain())
