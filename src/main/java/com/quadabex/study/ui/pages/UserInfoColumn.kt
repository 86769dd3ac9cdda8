package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

/** 本机用户卡片内容：错题数量与本机存储说明。 */
internal fun userInfoColumn(
    questionCount: MutableIntState
): @Composable ColumnScope.() -> Unit = {
    Text("本机用户", fontSize = TextSizes.section, fontWeight = FontWeight.SemiBold)
    Hint("已录 ${questionCount.intValue} 道错题")
    Hint("v1.0 无需登录，数据仅存本机；聊天记录与 Key 不会进备份包。")
}
