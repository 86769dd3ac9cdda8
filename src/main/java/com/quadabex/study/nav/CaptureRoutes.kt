package com.quadabex.study.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quadabex.study.ui.pages.P04CaptureScreen
import com.quadabex.study.ui.pages.P05RectifyScreen
import com.quadabex.study.ui.pages.P06EntryScreen

// 拍照与导入：album=1 时直接打开相册
@Composable
internal fun CaptureContent(nav: NavHostController) =
    P04CaptureScreen(nav, nav.currentBackStackEntry?.arguments?.getString("album") == "1")

// 图像校正
@Composable
internal fun RectifyContent(nav: NavHostController) = P05RectifyScreen(nav)

// 批量识别与录入
@Composable
internal fun EntryContent(nav: NavHostController) = P06EntryScreen(nav)
