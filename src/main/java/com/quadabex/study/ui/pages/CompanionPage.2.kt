package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import java.util.Locale

// E1015 安全拦截卡片。
@Composable
private fun SafetyCard(onDismiss: () -> Unit) {
    CardBox {
        Text("E1015 · 先不聊学习", color = MaterialTheme.colorScheme.error, fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold)
        Text("听起来你现在很难受。我只是学习助手，帮不了这样的时刻。建议现在就找一个你信任的大人聊聊——家长、老师，或者学校的心理老师。", modifier = Modifier.padding(vertical = Dimens.S1), fontSize = TextSizes.aux)
        Text("可以找这些人聊聊：家长、班主任或任课老师、学校心理老师；也可以拨打当地心理援助热线，或 12355 青少年服务台。", fontSize = TextSizes.note)
        Hint("我不会追问细节，也不会做判断。")
        // The card holds no state of its own; it closes only when the caller acts on onDismiss.
        TextLink(text = "我知道了", onClick = onDismiss)
    }
}

// 本地 token 估算（约 2 字符 1 token）。
private fun estimateTokens(messages: List<ChatMessage>): Int = messages.sumOf { it.content.length } / 2

/**
 * From 1000 up, shows one decimal with a "k" suffix, e.g. 1234 -> "1.2k" and 1950 -> "2.0k"; below
 * that, the plain count, e.g. 999. Locale.CHINA keeps the decimal separator a dot.
 */
private fun fmtTokens(n: Int): String = if (n >= 1000) String.format(Locale.CHINA, "%.1fk", n / 1000.0) else "$n"
