/*
 * Fills a save button's row with a small save icon, a fixed gap and a label. The icon has a null
 * content description, so only the text names the button for accessibility.
 */
package com.quadabex.study.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.quadabex.study.ui.theme.Dimens

@Composable
fun RowScope.PersonaSaveButtonContent(working: MutableState<Boolean>) {
    Icon(Icons.Default.Save, null, Modifier.size(Dimens.iconSm))
    Spacer(Modifier.width(Dimens.s2))
    // Reading the working state here recomposes the label when it changes, showing the in-progress
    // text while isWorking is true and the plain save text otherwise.
    Text(if (isWorking(working)) "保存中…" else "保存")
}
