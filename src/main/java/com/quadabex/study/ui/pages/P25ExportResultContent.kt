/*
 * Composable column content for a finished export: a bold heading, the saved path as a hint, and a
 * row with open and share buttons. Each button gets a new action object built from the same path,
 * context and notice state, so both work against the single notice state the caller passed in.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.Dimens

internal class P25ExportResultContent(
    private val path: String,
    private val ctx: Context,
    private val notice: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        Text("已保存到", fontWeight = FontWeight.SemiBold)
        Hint(path)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimens.s2),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(P25ExportOpenAction(path, ctx, notice)) { Text("打开") }
            TextButton(P25ExportShareAction(path, ctx, notice)) { Text("分享") }
        }
    }
}
