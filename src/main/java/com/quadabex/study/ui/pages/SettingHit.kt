package com.quadabex.study.ui.pages

/**
 * 一条可搜索的设置项。[route] 与 [inline] 均可为空。
 */
internal data class SettingHit(
    val title: String,
    val group: String,
    val keywords: String,
    val route: String? = null,
    val inline: String? = null
) {
    // 标题、分组或关键词中任一包含 q 即命中（忽略大小写）
    fun matches(q: String) = title.contains(q, true) || group.contains(q, true) || keywords.contains(q, true)
}
