/*
 * Reusable argument configurators: each singleton is a function from NavArgumentBuilder to Unit,
 * so it can be passed wherever the navigation library expects a builder block. PathArg sets only
 * the string type, while QueryArg also sets a default that each instance fixes for itself.
 */
package com.quadabex.study.nav

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType

/**
 * 路由参数：路径参数为必填字符串；查询参数为字符串并带默认值，省略查询串时照样匹配。
 * 页面从 `nav.currentBackStackEntry?.arguments?.getString(name)` 读取。
 */
internal open class PathArg : (NavArgumentBuilder) -> Unit {
  override fun invoke(arg: NavArgumentBuilder) {
    arg.type = NavType.StringType
  }
}

/**
 * Subclasses fix the default at construction, e.g. AlbumArg yields "0" and KpArg an empty string
 * when the query is left out.
 */
internal open class QueryArg(private val default: String = "") : (NavArgumentBuilder) -> Unit {
  override fun invoke(arg: NavArgumentBuilder) {
    arg.type = NavType.StringType
    arg.defaultValue = default
  }
}

/** R.capture() 发送 "1"/"0"；无查询串的 "capture" 取 "0"（拍照）。 */
internal object AlbumArg : QueryArg("0")
internal object DetailQidArg : PathArg()
internal object AnswerQidArg : PathArg()
internal object ChatQidArg : PathArg()
internal object ReviewRunSidArg : PathArg()
internal object ReviewResultSidArg : PathArg()
internal object KpArg : QueryArg()
internal object WpArg : QueryArg()
internal object RefArg : QueryArg()
internal object PracticeRunSetIdArg : PathArg()
internal object PracticeResultSetIdArg : PathArg()
internal object ProviderEditPidArg : QueryArg()
internal object ErrorCodesCodeArg : QueryArg()
