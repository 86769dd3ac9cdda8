/*
 * Defines private composable lambdas for a top bar preview and an error row. A back arrow icon,
 * wrapped in a button, fills the navigation slot of CompactPageTopBar. Two styled texts take
 * RowScope receivers, so they can fill row-based content slots.
 */
package com.quadabex.study.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Renders nothing, and can fill any RowScope content slot.
 */
private val emptyRowScopeContent: @Composable RowScope.() -> Unit = {}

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
