/*
 * Review and practice adapters read string arguments from the current back-stack entry through arg
 * and pass them to the screens. The session id goes to the review run and result pages, the set id
 * to practice run and result, and kp, wp and ref to the practice scope page.
 */
package com.quadabex.study.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quadabex.study.ui.pages.P11ReviewPlanScreen
import com.quadabex.study.ui.pages.P12ReviewScreen
import com.quadabex.study.ui.pages.P13ReviewResultScreen
import com.quadabex.study.ui.pages.P14PracticeScopeScreen
import com.quadabex.study.ui.pages.P15PracticeScreen
import com.quadabex.study.ui.pages.P16PracticeResultScreen

/**
 * A missing entry, bundle or key all collapse to the empty string, so every screen here receives a
 * non-null string.
 */
private fun NavHostController.arg(name: String): String =
    currentBackStackEntry?.arguments?.getString(name).orEmpty()

@Composable
internal fun ReviewContent(nav: NavHostController) = P11ReviewPlanScreen(nav)

// 首页的“开始复习”传 "new"：与空会话号一样开启新一轮。
@Composable
internal fun ReviewRunContent(nav: NavHostController) = P12ReviewScreen(nav, nav.arg("sid").takeUnless { it == "new" }.orEmpty())

@Composable
internal fun ReviewResultContent(nav: NavHostController) = P13ReviewResultScreen(nav, nav.arg("sid"))

@Composable
internal fun PracticeScopeContent(nav: NavHostController) = P14PracticeScopeScreen(nav, nav.arg("kp"), nav.arg("wp"), nav.arg("ref"))

@Composable
internal fun PracticeRunContent(nav: NavHostController) = P15PracticeScreen(nav, nav.arg("setId"))

@Composable
internal fun PracticeResultContent(nav: NavHostController) = P16PracticeResultScreen(nav, nav.arg("setId"))
