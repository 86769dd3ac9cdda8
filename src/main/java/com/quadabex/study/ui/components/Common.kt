/*
 * Defines private composable lambdas for a top bar preview and an error row. A back arrow icon,
 * wrapped in a button, fills the navigation slot of CompactPageTopBar. Two styled texts take
 * RowScope receivers, so they can fill row-based content slots.
 */
package com.quadabex.study.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes

/**
 * Renders nothing, and can fill any RowScope content slot.
 */
private val emptyRowScopeContent: @Composable RowScope.() -> Unit = {}

private const val compactPageTopBarTitle = "页面标题"

private val backArrowIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }

/**
 * The click handler is empty, so pressing this button changes nothing.
 */
private val backNavigationButton: @Composable RowScope.() -> Unit = { IconButton(onClick = {}, content = backArrowIcon) }

private val compactPageTopBarPreview: @Composable () -> Unit = { CompactPageTopBar(title = compactPageTopBarTitle, navigationIcon = backNavigationButton) }

/**
 * onErrorContainer at 80% alpha makes this link softer than full-strength text.
 */
private val errorCodeDetailText: @Composable RowScope.() -> Unit = {
    Text(
        text = "查询错误码详细 ›",
        color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f),
        fontSize = 13.sp
    )
}

/**
 * Error colour and semibold weight set the retry action apart from the dimmer detail text.
 */
private val retryText: @Composable RowScope.() -> Unit = {
    Text(
        text = "重试",
        color = MaterialTheme.colorScheme.error,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

private val closeText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭", color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 13.sp)
}

/**
 * 紧凑顶栏：左侧导航槽、标题、右侧动作槽。
 */
@Composable
fun CompactPageTopBar(
    title: String,
    navigationIcon: @Composable RowScope.() -> Unit = emptyRowScopeContent,
    actions: @Composable RowScope.() -> Unit = emptyRowScopeContent,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.minTouch),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        navigationIcon()
        Text(
            text = title,
            modifier = Modifier.weight(1f).padding(horizontal = Dimens.s2),
            fontSize = TextSizes.pageTitle,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        actions()
    }
}

/** 错误卡下方的一行文字动作。 */
@Composable
private fun ErrorActions(vararg actions: Pair<(() -> Unit)?, @Composable RowScope.() -> Unit>) {
    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.s4)) {
        actions.forEach { (onClick, label) ->
            if (onClick != null) Row(Modifier.clickable(onClick = onClick).padding(vertical = Dimens.s1), content = label)
        }
    }
}

/**
 * 错误卡：一句错误信息；给了 [onRetry] 显示「重试」，给了 [onClose]/[onDismiss] 显示「关闭」。
 */
@Composable
fun ErrorCard(
    message: String,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = onClose,
) {
    Card(
        modifier = modifier.fillMaxWidth().padding(vertical = Dimens.s2),
        shape = Shapes.card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(Dimens.s4), verticalArrangement = Arrangement.spacedBy(Dimens.s2)) {
            Text(message, color = MaterialTheme.colorScheme.onErrorContainer, fontSize = TextSizes.aux)
            ErrorActions(onRetry to retryText, onDismiss to closeText)
        }
    }
}

/**
 * 带错误码的错误区：信息为错误码时显示其标题与处置办法，另有「查询错误码详细 ›」「重试」「关闭」。
 */
@Composable
fun ErrorBlock(
    message: String,
    onRetry: (() -> Unit)? = null,
    onOpenErrorPage: (() -> Unit)? = null,
    onFinish: (() -> Unit)? = null,
) {
    val info = if (ErrorCatalog.isCode(message)) ErrorCatalog.of(message) else null
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.s2),
        shape = Shapes.card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(Dimens.s4), verticalArrangement = Arrangement.spacedBy(Dimens.s2)) {
            val color = MaterialTheme.colorScheme.onErrorContainer
            Text(info?.let { ErrorCatalog.short(it.code) } ?: message, color = color, fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold)
            info?.let { Text(it.fix, color = color, fontSize = TextSizes.aux) }
            ErrorActions(onOpenErrorPage to errorCodeDetailText, onRetry to retryText, onFinish to closeText)
        }
    }
}
