/*
 * Renders each pitfall string as its own bulleted Text line inside the caller's Column, using
 * small vertical padding and the auxiliary text size.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quadabex.study.ui.theme.TextSizes

/** 易错点列表。 */
@Composable
fun ColumnScope.PitfallList(pitfalls: List<String>) {
    // An empty list emits nothing at all.
    pitfalls.forEach { Text("· $it", Modifier.padding(vertical = 2.dp), fontSize = TextSizes.aux) }
}
