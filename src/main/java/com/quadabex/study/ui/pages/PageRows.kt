/*
 * 设置、关于、供应商、录入页共用的行组件与小工具：设置行、开关行、折叠块、政策段、许可行、
 * 可选标签、标签行、配置卡，以及 toastMsg、parseHexColor、saveBool。
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quadabex.study.ui.components.Pill
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 设置行：标题、副标题、右侧文字或角标，有 [onClick] 时整行可点。
 * label/detail/trailing 与 title/sub/right 同义。
 */
@Composable
fun SettingsRow(
    title: String = "",
    sub: String? = null,
    right: String? = null,
    titleColor: Color = Color.Unspecified,
    badge: String? = null,
    badgeColor: Color = Color.Unspecified,
    label: String = title,
    detail: String? = sub,
    trailing: String? = right,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Dimens.minTouch)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = Dimens.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = TextSizes.body, color = titleColor)
            if (!detail.isNullOrEmpty()) {
                Text(detail, fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (badge != null) {
            Text(
                badge,
                fontSize = TextSizes.note,
                color = if (badgeColor == Color.Unspecified) MaterialTheme.colorScheme.primary else badgeColor,
                modifier = Modifier.padding(start = Dimens.s2),
            )
        }
        if (trailing != null) {
            Text(
                trailing,
                fontSize = TextSizes.aux,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = Dimens.s2),
            )
        }
    }
}

/** 开关行：标题、副标题与开关。 */
@Composable
fun SettingsSwitchRow(title: String, sub: String? = null, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Dimens.minTouch)
            .padding(vertical = Dimens.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = TextSizes.body)
            if (!sub.isNullOrEmpty()) Text(sub, fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** 折叠块：点标题展开或收起正文。expanded/detail 与 isOpen/body 同义。 */
@Composable
fun ExpandBlock(
    title: String,
    expanded: Boolean = false,
    onToggle: () -> Unit,
    detail: String = "",
    isOpen: Boolean = expanded,
    body: String = detail,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Dimens.minTouch)
                .clickable(onClick = onToggle)
                .padding(vertical = Dimens.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, fontSize = TextSizes.body, modifier = Modifier.weight(1f))
            Text(if (isOpen) "收起" else "展开", fontSize = TextSizes.note, color = MaterialTheme.colorScheme.primary)
        }
        if (isOpen) {
            Text(
                body,
                fontSize = TextSizes.aux,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = Dimens.s3),
            )
        }
    }
}

/** 隐私政策一段：序号、标题与条目。 */
@Composable
fun PolicyBlock(no: String, title: String, items: List<String>) {
    Column(Modifier.fillMaxWidth().padding(vertical = Dimens.s2), verticalArrangement = Arrangement.spacedBy(Dimens.s1)) {
        Text("$no. $title", fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold)
        items.forEach { Text("· $it", fontSize = TextSizes.aux, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** 开源许可一行：组件名与许可证。 */
@Composable
fun LicenseRow(name: String, license: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = Dimens.s1)) {
        Text(name, fontSize = TextSizes.aux, modifier = Modifier.weight(1f))
        Text(license, fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 可选标签。 */
@Composable
fun IChip(text: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, fontSize = TextSizes.aux) },
        shape = Shapes.chip,
        modifier = Modifier.padding(end = Dimens.s1),
    )
}

/** 配置卡：标题与摘要，选中时描主色边；点按选中，长按出菜单。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConfigCard(title: String, summary: String, selected: Boolean, onClick: () -> Unit, onLongPress: () -> Unit) {
    Card(
        modifier = Modifier
            .width(220.dp)
            .padding(end = Dimens.s2)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
        shape = Shapes.card,
        border = BorderStroke(
            if (selected) 2.dp else Dimens.dividerThickness,
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        ),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(Dimens.s4)) {
            Text(title, fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(summary, fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
        }
    }
}

/** 一行标签，放不下时换行。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PillRow(items: List<String>) {
    FlowRow(Modifier.fillMaxWidth()) { items.forEach { Pill(it) } }
}

/** 配置卡列表末尾的「＋ 添加」卡。 */
@Composable
fun AddConfigCard(onClick: () -> Unit) {
    Card(
        modifier = Modifier.width(120.dp).padding(end = Dimens.s2).clickable(onClick = onClick),
        shape = Shapes.card,
        border = BorderStroke(Dimens.dividerThickness, MaterialTheme.colorScheme.surfaceVariant),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Text("＋ 添加", fontSize = TextSizes.body, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(Dimens.s4))
    }
}

/** 短提示；可写作 `toastMsg(context, msg)` 或 `context.toastMsg(msg)`。 */
val toastMsg: Context.(String) -> Unit = { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

/** "#RRGGBB" / "#AARRGGBB" 转颜色；无法解析时为灰色。 */
fun parseHexColor(hex: String?): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color.Gray)

/** 在 IO 上写入布尔设置；可写作 `saveBool(scope, settings, key, v)` 或 `scope.saveBool(settings, key, v)`。 */
val saveBool: CoroutineScope.(SettingsStore, String, Boolean) -> Unit = { settings, key, value ->
    launch(Dispatchers.IO) { settings.putBool(key, value) }
}
