/*
 * Supplies the button row content for the hide toggle: a small icon, a fixed gap and a caption,
 * both picked from the hidden flag.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quadabex.study.ui.theme.Dimens

/**
 * Icon and caption name the action a click performs, not the current state: hidden shows the
 * open-eye icon with the restore caption.
 */
internal fun hideToggleLabel(
    hidden: Boolean
): @Composable RowScope.() -> Unit = {
    Icon(
        if (hidden) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = null,
        modifier = Modifier.size(Dimens.iconSm),
    )
    Spacer(Modifier.width(Dimens.s2))
    Text(if (hidden) "恢复关注" else "暂不关注")
}
