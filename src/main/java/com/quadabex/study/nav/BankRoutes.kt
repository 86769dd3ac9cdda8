package com.quadabex.study.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.quadabex.study.ui.pages.P07BookScreen
import com.quadabex.study.ui.pages.P08DetailScreen
import com.quadabex.study.ui.pages.P09AnswerScreen
import com.quadabex.study.ui.pages.P10ChatScreen
import com.quadabex.study.ui.pages.P20ClassScreen
import com.quadabex.study.ui.pages.SearchScreen
import com.quadabex.study.ui.pages.TrashScreen

// 题本
@Composable
internal fun BookContent(nav: NavHostController) = P07BookScreen(nav)

// 题目详情：qid 为题目 id
@Composable
internal fun DetailContent(nav: NavHostController) =
    P08DetailScreen(nav, nav.currentBackStackEntry?.arguments?.getString("qid").orEmpty())

// 答案/解析
@Composable
internal fun AnswerContent(nav: NavHostController) =
    P09AnswerScreen(nav, nav.currentBackStackEntry?.arguments?.getString("qid").orEmpty())

// 追问聊天
@Composable
internal fun ChatContent(nav: NavHostController) =
    P10ChatScreen(nav, nav.currentBackStackEntry?.arguments?.getString("qid").orEmpty())

// 搜索
@Composable
internal fun SearchContent(nav: NavHostController) = SearchScreen(nav)

// 回收站
@Composable
internal fun TrashContent(nav: NavHostController) = TrashScreen(nav)

// 分类管理
@Composable
internal fun ClassesContent(nav: NavHostController) = P20ClassScreen(nav)
