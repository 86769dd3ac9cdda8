package com.quadabex.study.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quadabex.study.ui.pages.P21ProvidersScreen
import com.quadabex.study.ui.pages.P22ProviderEditScreen
import com.quadabex.study.ui.pages.P23BindingsScreen

// AI 供应商列表
@Composable
internal fun ProvidersContent(nav: NavHostController) = P21ProvidersScreen(nav)

// 供应商编辑：pid 为配置 id、模板 id 或空白
@Composable
internal fun ProviderEditContent(nav: NavHostController) =
    P22ProviderEditScreen(nav, nav.currentBackStackEntry?.arguments?.getString("pid").orEmpty())

// 能力绑定
@Composable
internal fun BindingsContent(nav: NavHostController) = P23BindingsScreen(nav)
