package com.quadabex.study.nav

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

// 临时占位：各区域在 nav/<Area>Routes.kt 写出真实路由函数后删去这里的同名函数。

@Composable
internal fun AboutContent(nav: NavHostController) = Text("About")

@Composable
internal fun FeedbackContent(nav: NavHostController) = Text("Feedback")

