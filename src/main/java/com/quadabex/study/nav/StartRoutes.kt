package com.quadabex.study.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quadabex.study.ui.pages.P01LaunchScreen
import com.quadabex.study.ui.pages.P02OnboardScreen
import com.quadabex.study.ui.pages.P03HomeScreen

// 启动页
@Composable
internal fun LaunchContent(nav: NavHostController) = P01LaunchScreen(nav)

// 首次引导
@Composable
internal fun OnboardContent(nav: NavHostController) = P02OnboardScreen(nav)

// 首页
@Composable
internal fun HomeContent(nav: NavHostController) = P03HomeScreen(nav)
