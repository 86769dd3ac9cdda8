/*
 * Labels the save button, showing the in-progress text while P22ProviderEditScreenBusy reports
 * busyDelegate as busy.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SaveButtonText(
    busyDelegate: MutableState<Boolean>,
) {
    Text(if (P22ProviderEditScreenBusy(busyDelegate)) "保存中…" else "保存")
}
