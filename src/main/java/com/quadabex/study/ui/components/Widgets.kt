/*
 * 各页面共用的基础组件：页面骨架、卡片、提示、链接、按钮、加载与空态、骨架占位，
 * 以及取应用单例仓库/调度层的 remember 入口。尺寸、形状、字号取自 Dimens / Shapes / TextSizes。
 */
package com.quadabex.study.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quadabex.study.ai.Brain
import com.quadabex.study.app
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.Img
import java.io.File

/** 应用单例仓库。 */
@Composable
fun rememberRepo(): Repo = remember { app.repo }

/** 应用单例 AI 调度层。 */
@Composable
fun rememberBrain(): Brain = remember { app.brain }

/**
 * 页面骨架：顶栏（[onBack] 非空时带返回键，右侧 [topActions]）+ 内容列。
 * 内容默认可纵向滚动；[scrollable] / [scrollContent] 为 false 时不滚动，内容可用 weight 分配高度。
 */
@Composable
fun PageScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    topActions: @Composable RowScope.() -> Unit = {},
    scrollable: Boolean = true,
    scrollContent: Boolean = scrollable,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column fills the screen and paints the theme background behind both the bar and
    // the body.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The top bar is left out when there is neither a title nor a back action.
        if (title.isNotEmpty() || onBack != null) {
            CompactPageTopBar(
                title = title,
                navigationIcon = {
                    if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                actions = topActions,
            )
        }
        // weight(1f) gives the body all the height below the top bar.
        val body = Modifier.fillMaxWidth().weight(1f).padding(horizontal = Dimens.pageHorizontal)
        // Scrolling hands children unbounded height, so weight-based layouts only work when
        // scrollContent is false; because scrollContent defaults to scrollable, passing scrollable
        // = false alone also turns scrolling off.
        Column(
            modifier = if (scrollContent) body.verticalScroll(rememberScrollState()) else body,
            content = content,
        )
    }
}

/** 卡片容器：可带标题。 */
@Composable
fun CardBox(
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is chained after full width and vertical padding, so it adds to those
    // defaults and cannot remove them.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.s2).then(modifier),
        shape = Shapes.card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = Dimens.elevationCard),
    ) {
        Column(Modifier.padding(Dimens.s4)) {
            // A null or empty title shows no heading.
            if (!title.isNullOrEmpty()) SectionTitle(title)
            content()
        }
    }
}

/** 辅助说明文字。 */
@Composable
fun Hint(text: String) {
    Text(
        text = text,
        fontSize = TextSizes.note,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = Dimens.s1),
    )
}

/** 文字链接；[color] 未给时用主色。 */
@Composable
fun TextLink(text: String, color: Color = Color.Unspecified, onClick: () -> Unit) {
    // Color.Unspecified means no colour was given and resolves to the theme primary; the minimum
    // height keeps the touch target size, and clickable comes before padding so the padded area is
    // tappable too.
    Text(
        text = text,
        color = if (color == Color.Unspecified) MaterialTheme.colorScheme.primary else color,
        fontSize = TextSizes.aux,
        modifier = Modifier.heightIn(min = Dimens.minTouch).clickable(onClick = onClick).padding(vertical = Dimens.s3),
    )
}

/** 分隔线。 */
@Composable
fun DividerLine() {
    HorizontalDivider(thickness = Dimens.dividerThickness, color = MaterialTheme.colorScheme.surfaceVariant)
}

/** 主按钮：占满宽度。 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // fillMaxWidth follows the caller's modifier, so the button fills whatever width those
    // modifiers leave.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = Shapes.button,
        modifier = modifier.fillMaxWidth().padding(vertical = Dimens.s1).heightIn(min = Dimens.buttonHeight),
    ) { Text(text, fontSize = TextSizes.body) }
}

/** 次按钮：描边，按内容宽度。 */
@Composable
fun SecondaryButton(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // There is no fill modifier, so the button is only as wide as its text plus the padding on all
    // sides.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = Shapes.button,
        modifier = modifier.padding(Dimens.s1).heightIn(min = Dimens.buttonHeight),
    ) { Text(text, fontSize = TextSizes.aux) }
}

/** 分区标题。 */
@Composable
fun SectionTitle(text: String) {
    // There is more space above than below, which keeps the title closer to the content it heads.
    Text(
        text = text,
        fontSize = TextSizes.section,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = Dimens.s4, bottom = Dimens.s2),
    )
}

/** 加载中：转圈 + 可选说明。 */
@Composable
fun LoadingBlock(text: String? = null) {
    // The column is full width with its children centred and spaced, so the spinner stays centred
    // whether or not text follows it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(Dimens.s6),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.s3),
    ) {
        CircularProgressIndicator()
        // Without text, only the spinner shows.
        if (text != null) Text(text, fontSize = TextSizes.aux, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 空态：一句说明，给了动作文字与 [onAction] 时带一个次按钮。 */
@Composable
fun EmptyState(title: String, actionText: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.s6),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = TextSizes.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The button needs both the text and the callback; either one alone leaves just the title.
        if (actionText != null && onAction != null) {
            Spacer(Modifier.height(Dimens.s3))
            SecondaryButton(actionText, onClick = onAction)
        }
    }
}

/** 小圆角标签。 */
@Composable
fun Pill(text: String) {
    // The first padding is a margin outside the coloured chip; the second is space inside it.
    Text(
        text = text,
        fontSize = TextSizes.note,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        modifier = Modifier
            .padding(Dimens.s1)
            .background(MaterialTheme.colorScheme.secondaryContainer, Shapes.chip)
            .padding(horizontal = Dimens.s2, vertical = Dimens.s1),
    )
}

/** 纵向小间距（dp）。 */
@Composable
fun SpacerS(dp: Int) {
    // The Int is taken as a dp count, so SpacerS(8) is 8dp tall.
    Spacer(Modifier.height(dp.dp))
}

/** 骨架条：高 [height]，占宽 [widthFraction]。 */
@Composable
fun SkeletonBar(height: Dp, widthFraction: Float = 1f, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, followed by the width fraction, the height and the
    // chip-shaped fill.
    Spacer(
        modifier
            .fillMaxWidth(widthFraction)
            .height(height)
            .background(MaterialTheme.colorScheme.surfaceVariant, Shapes.chip),
    )
}

/** 骨架卡：[lines] 行骨架条。 */
@Composable
fun SkeletonCard(lines: Int) {
    // Wrapping in CardBox gives skeletons the same margins and padding as real cards.
    CardBox {
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.s2)) {
            // Every bar is full width except the last, which is 60%, so three lines give full,
            // full, 0.6; a count of zero or less gives an empty card.
            repeat(lines) { i -> SkeletonBar(Dimens.s3, if (i == lines - 1) 0.6f else 1f) }
        }
    }
}

/** 按长边上限解码图片文件（EXIF 转正），同 [Img.decodeUpright]。 */
fun decodeSampled(file: File, maxSide: Int): Bitmap? = Img.decodeUpright(file.path, maxSide)

