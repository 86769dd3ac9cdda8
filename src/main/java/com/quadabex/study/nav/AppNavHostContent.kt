/*
 * Builds the app's navigation graph as a composable that the caller invokes with padding from an
 * outer layout, so every screen sits inside that inset. The block registers the app's destinations
 * on one shared controller, starting at "launch". Routes with "{x}" in the path need that segment
 * filled, while "?name={x}" routes take query parameters. Argument specs come from the objects
 * passed to navArgument. Each destination's content gets the same controller and moves on by route
 * strings, so those strings must fit the patterns registered here.
 */
package com.quadabex.study.nav

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/**
 * 应用的 NavHost 块：以 "launch" 为起点注册全部目的地，内边距来自外层 Scaffold。
 */
internal class AppNavHostContent(private val nav: NavHostController) {
  /**
   * The operator form lets callers write AppNavHostContent(nav)(padding) inside a content lambda,
   * and it must run during composition because NavHost is itself composable.
   */
  @Composable
  operator fun invoke(padding: PaddingValues) {
    // The padding is applied once here to the whole host, so individual destination screens do not
    // receive it and must not add it again.
    NavHost(
      navController = nav,
      startDestination = "launch",
      modifier = Modifier.padding(padding),
    ) {
      // "launch" is the start destination, so it is the first screen shown when the host enters
      // composition.
      composable("launch") { LaunchContent(nav) }
      // A route string is matched against these patterns when navigating, for example "detail/42"
      // resolves to "detail/{qid}" with qid "42", and a typo such as "onbaord" matches nothing
      // here.
      composable("onboard") { OnboardContent(nav) }
      // TabNavOptions pops the back stack to "home" and keeps it, so renaming this route also
      // requires changing the popUpTo target there.
      composable("home") { HomeContent(nav) }

      // 采集相册
      composable(
        "capture?album={album}",
        arguments = listOf(navArgument("album", AlbumArg)),
      ) { CaptureContent(nav) }
      // 矫正页
      composable("rectify") { RectifyContent(nav) }
      // 录入页
      composable("entry?ids={ids}") { EntryContent(nav) }
      // 题本
      composable("book") { BookContent(nav) }

      // 详情
      composable(
        "detail/{qid}",
        arguments = listOf(navArgument("qid", DetailQidArg)),
      ) { DetailContent(nav) }

      // 答案/解析独立页
      composable(
        "answer/{qid}",
        arguments = listOf(navArgument("qid", AnswerQidArg)),
      ) { AnswerContent(nav) }

      // 追问聊天页
      composable(
        "chat/{qid}",
        arguments = listOf(navArgument("qid", ChatQidArg)),
      ) { ChatContent(nav) }

      // 复习入口页
      composable("review") { ReviewContent(nav) }

      // 做题（复习）
      composable(
        "reviewRun/{sid}",
        arguments = listOf(navArgument("sid", ReviewRunSidArg)),
      ) { ReviewRunContent(nav) }

      // 复习结果页
      composable(
        "reviewResult/{sid}",
        arguments = listOf(navArgument("sid", ReviewResultSidArg)),
      ) { ReviewResultContent(nav) }

      // 练习范围选题页（kp/wp/ref 三个查询参数）
      composable(
        "practiceScope?kp={kp}&wp={wp}&ref={ref}",
        arguments = listOf(
          navArgument("kp", KpArg),
          navArgument("wp", WpArg),
          navArgument("ref", RefArg),
        ),
      ) { PracticeScopeContent(nav) }

      // 练习答题页
      composable(
        "practiceRun/{setId}",
        arguments = listOf(navArgument("setId", PracticeRunSetIdArg)),
      ) { PracticeRunContent(nav) }

      // 练习结果页
      composable(
        "practiceResult/{setId}",
        arguments = listOf(navArgument("setId", PracticeResultSetIdArg)),
      ) { PracticeResultContent(nav) }

      // 分析
      composable("analysis") { AnalysisContent(nav) }

      // 知识图谱
      composable("kpmap") { KpmapContent(nav) }

      // 搜索页
      composable("search") { SearchContent(nav) }

      // 班级管理
      composable("classes") { ClassesContent(nav) }

      // 回收站
      composable("trash") { TrashContent(nav) }

      // Provider 配置列表
      composable("providers") { ProvidersContent(nav) }

      // Provider 编辑页
      composable(
        "providerEdit?pid={pid}",
        arguments = listOf(navArgument("pid", ProviderEditPidArg)),
      ) { ProviderEditContent(nav) }

      // 模型绑定页
      composable("bindings") { BindingsContent(nav) }

      // Settings
      composable("settings") { SettingsContent(nav) }

      // 智库
      composable("memory") { MemoryContent(nav) }
      // 备份
      composable("backup") { BackupContent(nav) }

      // 导出页
      composable("export") { ExportContent(nav) }

      // 学习统计
      composable("stats") { StatsContent(nav) }

      // 关于
      composable("about") { AboutContent(nav) }

      // 反馈
      composable("feedback") { FeedbackContent(nav) }

      // 错误码知识库
      composable(
        "errorCodes?code={code}",
        arguments = listOf(navArgument("code", ErrorCodesCodeArg)),
      ) { ErrorCodesContent(nav) }

      // 自测
      composable("selftest") { SelftestContent(nav) }

      // Companion
      composable("companion") { CompanionContent(nav) }
    }
  }
}
