/*
 * Renders four expandable FAQ blocks into the enclosing column, all driven by one shared openedKey
 * state. A block is expanded when P27AboutScreenOpenedKey(openedKey) equals its own key, "faq1"
 * through "faq4", and its toggle callback receives that same state. Each callback is created once
 * through remember, so the same instance is kept across recompositions.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.AboutFaqList(openedKey: MutableState<String>) {
    // Only one value is compared against four distinct keys, so at most one of these blocks is
    // expanded at any moment.
    ExpandBlock(
        "Key 填了还是失败？",
        expanded = P27AboutScreenOpenedKey(openedKey) == "faq1",
        onToggle = remember { AboutFaq1Toggle(openedKey) },
        detail = "① Key 是否复制完整（前后不要带空格）；② 账户是否有余额；③ 模型 ID 是否存在于你的账户；④ 是否用了代理但 App 没走代理。错误码含义：E1002 Key 失效、E1003 额度不足、E1004 模型不支持、E1005 超时、E1011 网络不可用、E1012 服务商故障。",
    )
    ExpandBlock(
        "为什么识别不准？",
        expanded = P27AboutScreenOpenedKey(openedKey) == "faq2",
        onToggle = remember { AboutFaq2Toggle(openedKey) },
        detail = "识别用的是你绑定的「图片识别」模型，模型没有视觉能力会直接报 E1004。另外照片太暗、太斜、字太小也会显著降低准确率，重拍或在校正页增强后再试通常就正常了。",
    )
    ExpandBlock(
        "换手机怎么迁移？",
        expanded = P27AboutScreenOpenedKey(openedKey) == "faq3",
        onToggle = remember { AboutFaq3Toggle(openedKey) },
        detail = "旧手机：我的 → 数据与备份 → 生成备份（建议含图片）→ 把 zip 发给自己。新手机：同一页 → 从文件恢复 → 选这个 zip。恢复后 API Key 需要重新填一次（Key 不进备份包）；学习伙伴对话不进备份，不会随包迁移。",
    )
    ExpandBlock(
        "会不会上传我的题？",
        expanded = P27AboutScreenOpenedKey(openedKey) == "faq4",
        onToggle = remember { AboutFaq4Toggle(openedKey) },
        detail = "错题、图片、复习记录都只存在本机。只有你主动点识别/解题/答疑时，对应的文字或图片会直接发给你自己选择的服务商，App 没有自有服务器，不经手中转，也不做统计上报。",
    )
}
