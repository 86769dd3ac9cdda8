/*
 * Draws chat messages as side-aligned bubbles and the time labels between them. Colours, radius,
 * font size and avatar settings come from the style provided through LocalChatStyle. ChatBubble
 * picks its side and colours from isUser, puts the optional avatar on the outer edge, and stacks
 * the model label, quote, body and failure buttons inside a width-capped bubble.
 * chatNeedsTimeDivider decides from two timestamps whether a ChatTimeDivider goes before a
 * message, and chatTimeText makes the label that divider shows.
 */
package com.quadabex.study.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 聊天气泡：[isUser] 为我方（靠右、主色），否则为 AI 方（靠左）。[typing] 时显示生成中提示，
 * [failed] 时显示失败说明与「重试」「查看错误码」。样式取 [LocalChatStyle]。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatBubble(
    subStr: String,
    isUser: Boolean,
    roleLabel: String,
    model: String? = null,
    quote: String? = null,
    typing: Boolean = false,
    failed: Boolean = false,
    onLongPress: () -> Unit = {},
    onRetry: (() -> Unit)? = null,
    onOpenErrorCode: (() -> Unit)? = null,
) {
    val style = LocalChatStyle.current
    // Background and text colour switch together on isUser, so the body, model label and quote
    // keep the contrast of their own side.
    val bg = if (isUser) style.mineColor else style.otherColor
    val fg = if (isUser) style.mineTextColor else style.otherTextColor
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The avatar goes before the bubble only for the other side; the mirrored check after the
        // bubble places the user's avatar after it, so the avatar always sits at the outer edge.
        if (!isUser && style.showAvatar) {
            ChatAvatar(roleLabel, style)
            Spacer(Modifier.width(6.dp))
        }
        // The background is applied before the inner padding, so the padding lies inside the
        // coloured shape; onClick is empty, so only a long press does anything.
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(bg, RoundedCornerShape(style.bubbleRadius))
                .combinedClickable(onClick = {}, onLongClick = onLongPress)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (!model.isNullOrBlank()) Text(model, fontSize = 11.sp, color = fg.copy(alpha = 0.6f))
            if (!quote.isNullOrBlank()) {
                // The quote is cut to its first 80 characters, so a 120-character quote shows only
                // the first 80 inside the brackets.
                Text("「${quote.take(80)}」", fontSize = 12.sp, color = fg.copy(alpha = 0.7f), fontStyle = FontStyle.Italic)
            }
            // The thinking placeholder shows only while typing and before any non-blank text has
            // arrived.
            val text = if (typing && subStr.isBlank()) "正在思考…" else subStr
            // Failed messages use the theme error colour on either side; AI replies go through
            // StemText with a line height of 1.5 times the font size, so 14sp text gets 21sp
            // lines.
            if (isUser || failed) {
                Text(text, fontSize = style.fontSize, color = if (failed) MaterialTheme.colorScheme.error else fg)
            } else {
                StemText(text, style = TextStyle(fontSize = style.fontSize, lineHeight = (style.fontSize.value * 1.5f).sp, color = fg), selectable = false)
            }
            // The action row appears only for failed messages that have at least one callback, and
            // each button appears only for its own callback.
            if (failed && (onRetry != null || onOpenErrorCode != null)) {
                Row {
                    onRetry?.let { TextButton(onClick = it) { Text("重试") } }
                    onOpenErrorCode?.let { TextButton(onClick = it) { Text("查看错误码") } }
                }
            }
        }
        if (isUser && style.showAvatar) {
            Spacer(Modifier.width(6.dp))
            ChatAvatar(roleLabel, style)
        }
    }
}

@Composable
private fun ChatAvatar(label: String, style: ChatStyle) {
    Box(Modifier.size(style.avatarSize).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
        // Only the first two characters of the label are shown; shorter labels appear whole.
        Text(label.take(2), fontSize = 12.sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

/** 消息之间的时间分隔条。 */
@Composable
fun ChatTimeDivider(text: String) {
    val style = LocalChatStyle.current
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            Modifier.background(style.systemBg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
            color = style.systemText,
            fontSize = 11.sp,
        )
    }
}

/** 与上一条消息相隔 5 分钟以上（或没有上一条）时显示时间分隔。 */
fun chatNeedsTimeDivider(prevAt: Long?, at: Long): Boolean = prevAt == null || at - prevAt > 5 * 60_000L

/** 当天只显示时分，其余日子带上月日。 */
fun chatTimeText(at: Long): String {
    // Same day means the year-month-day strings of the message time and of now are equal in the
    // default time zone, so a message from yesterday at 23:59, or from this date last year, gets
    // the month-and-day form.
    val sameDay = SimpleDateFormat("yyyyMMdd", Locale.CHINA).let { it.format(Date(at)) == it.format(Date()) }
    return SimpleDateFormat(if (sameDay) "HH:mm" else "M月d日 HH:mm", Locale.CHINA).format(Date(at))
}
