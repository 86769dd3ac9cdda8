/*
 * Renders a three-step picker for stage, subject and knowledge points: a row of summary segments,
 * then an option list for whichever step activeLevel names. CascadeSelectField decides which
 * segments appear and which list is shown. CascadeSegment draws one clickable summary box, and
 * CascadeOptions draws the single- or multi-select list. No state is held here: every click leaves
 * through a callback, so nothing changes on screen until the caller passes back new values and a
 * new activeLevel.
 */
package com.quadabex.study.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.QuadabexTheme

/**
 * Gates the segments on the text values: subject appears once stage is non-blank, and knowledge
 * points once subject is non-blank. The stage string also serves as the selected stage id, while
 * the subject is matched through subjectId. So a stage option shows its check only when its id
 * equals the stage text, as with "高中" in the preview.
 */
@Composable
fun CascadeSelectField(
    stage: String,
    subject: String,
    subjectId: String,
    knowledgePointSummary: String,
    stageOptions: List<CascadeOption>,
    subjectOptions: List<CascadeOption>,
    knowledgePointOptions: List<CascadeOption>,
    activeLevel: Int,
    selectedKnowledgePointIds: Set<String>,
    modifier: Modifier = Modifier,
    onEditStage: () -> Unit,
    onEditSubject: () -> Unit,
    onEditKnowledgePoints: () -> Unit,
    onSelectStage: (String) -> Unit,
    onSelectSubject: (String) -> Unit,
    onToggleKnowledgePoint: (String) -> Unit,
    onCollapse: () -> Unit,
) {
    // One shape is shared so every segment's clip and border have the same corners.
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Dimens.S2),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Dimens.S1),
        ) {
            // This segment can only be disabled when there is no stage value and stageOptions is
            // empty; it is then dimmed and ignores clicks.
            CascadeSegment(
                label = "学段",
                value = stage,
                active = activeLevel == 0,
                enabled = stage.isNotBlank() || stageOptions.isNotEmpty(),
                modifier = Modifier.weight(1f),
                shape = shape,
                onClick = onEditStage,
            )
            // Each shown segment has weight 1f, so the row's width is split evenly: halves with
            // two segments, thirds with all three.
            if (stage.isNotBlank()) {
                CascadeSegment(
                    label = "学科",
                    value = subject,
                    active = activeLevel == 1,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                    shape = shape,
                    onClick = onEditSubject,
                )
            }
            // This checks subject only, not stage, so it follows the subject text the caller
            // passes in.
            if (subject.isNotBlank()) {
                CascadeSegment(
                    label = "知识点",
                    value = knowledgePointSummary,
                    active = activeLevel == 2,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                    shape = shape,
                    onClick = onEditKnowledgePoints,
                )
            }
        }

        // activeLevel: 0 = stage, 1 = subject, 2 = knowledge points; anything else shows no options
        when (activeLevel) {
            // Wrapping stage in a set and dropping it when blank gives an empty set when no stage
            // is chosen, so no option is drawn as selected.
            0 -> CascadeOptions(
                options = stageOptions,
                selectedIds = setOf(stage).filter { it.isNotBlank() }.toSet(),
                multiSelect = false,
                onSelect = onSelectStage,
            )

            // The subject is matched by subjectId, not by the display text in subject, because
            // option ids and labels can differ, as with "math" and "数学" in the preview.
            1 -> CascadeOptions(
                options = subjectOptions,
                selectedIds = setOf(subjectId).filter { it.isNotBlank() }.toSet(),
                multiSelect = false,
                onSelect = onSelectSubject,
            )

            // Only this step passes onDone, so the finish button appears only when choosing
            // knowledge points.
            2 -> CascadeOptions(
                options = knowledgePointOptions,
                selectedIds = selectedKnowledgePointIds,
                multiSelect = true,
                onSelect = onToggleKnowledgePoint,
                onDone = onCollapse,
            )
        }
    }
}

@Composable
private fun CascadeSegment(
    label: String,
    value: String,
    active: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The background is dimmed when the segment is disabled. The border is thicker and uses the
    // primary colour when the segment is the active step, so the open step stands out.
    Column(
        modifier = modifier
            .heightIn(min = Dimens.MinTouch)
            .clip(shape)
            .background(if (enabled) colors.surface else colors.surfaceVariant.copy(alpha = 0.45f))
            .border(
                width = if (active) 1.5.dp else 1.dp,
                color = if (active) colors.primary else colors.outlineVariant,
                shape = shape,
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                // Screen readers hear the label followed by either the value or, when the value is
                // blank, the same placeholder the visible text shows.
                contentDescription = "$label，${value.ifBlank { "请选择$label" }}"
                // Reports whether this segment is the current step or collapsed, which the border
                // shows only visually.
                stateDescription = if (active) "当前选择步骤" else "已折叠"
            }
            .padding(horizontal = Dimens.S2, vertical = Dimens.S1),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = colors.onSurfaceVariant,
            maxLines = 1,
        )
        // The value text takes weight 1f, so a long value is ellipsized on one line and the expand
        // icon keeps its place at the end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = value.ifBlank { "请选择$label" },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = if (value.isBlank()) colors.onSurfaceVariant else colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                Icons.Default.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(Dimens.IconSm),
                tint = colors.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shows a fixed message for an empty list; otherwise shows a scrolling list with a check on each
 * selected row. onSelect fires with the option id on every tap, including taps on rows already
 * selected, so single-select replacement and multi-select toggling are both left to the caller.
 */
@Composable
private fun CascadeOptions(
    options: List<CascadeOption>,
    selectedIds: Set<String>,
    multiSelect: Boolean,
    onSelect: (String) -> Unit,
    onDone: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.outlineVariant, shape)
            .padding(Dimens.S1),
    ) {
        if (options.isEmpty()) {
            Text(
                "暂无可选项",
                modifier = Modifier.padding(Dimens.S3),
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        } else {
            // Capping the height at 196.dp makes longer lists scroll inside the box rather than
            // pushing the content below it down.
            LazyColumn(
                modifier = Modifier.heightIn(max = 196.dp),
                verticalArrangement = Arrangement.spacedBy(Dimens.S1),
            ) {
                // Items are keyed by id, so ids must be unique within one list: LazyColumn rejects
                // duplicate keys, and unique keys keep each row's state attached to its option
                // when the list changes.
                items(options, key = { it.id }) { option ->
                    val selected = selectedIds.contains(option.id)
                    // Checkbox in multi-select mode and RadioButton otherwise, so accessibility
                    // services announce the right kind of choice.
                    val optionRole = if (multiSelect) Role.Checkbox else Role.RadioButton
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = Dimens.MinTouch)
                            .clip(RoundedCornerShape(Dimens.S2))
                            .background(
                                if (selected) colors.primaryContainer else colors.surface,
                            )
                            .clickable(role = optionRole, onClick = { onSelect(option.id) })
                            .semantics(mergeDescendants = false) {
                                role = optionRole
                                // The local val named selected shadows the semantics property, so
                                // this.selected is needed to set the property from it.
                                this.selected = selected
                                contentDescription = option.label
                                // The state is spoken apart from the label, which carries only the
                                // option's text.
                                stateDescription = if (selected) "已选择" else "未选择"
                            }
                            .padding(horizontal = Dimens.S3, vertical = Dimens.S2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Up to two lines are allowed here, unlike one in the segments, so longer
                        // knowledge-point names stay readable before being ellipsized.
                        Text(
                            text = option.label,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (selected) colors.onPrimaryContainer else colors.onSurface,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The check icon appears only on selected rows, adding a mark beyond the
                        // background colour.
                        if (selected) {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = "已选择",
                                modifier = Modifier.size(Dimens.IconSm),
                                tint = colors.primary,
                            )
                        }
                    }
                }
            }
        }
        // Drawn below the list or the empty message, and right-aligned by CenterEnd. It calls
        // onDone directly and takes no selection state, so collapsing the list is up to the
        // caller.
        if (onDone != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Dimens.MinTouch)
                    .clickable(role = Role.Button, onClick = onDone)
                    .semantics(mergeDescendants = false) {
                        role = Role.Button
                        contentDescription = "完成知识点选择"
                    },
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text(
                    "完成",
                    modifier = Modifier.padding(horizontal = Dimens.S3),
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.primary,
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun CascadeSelectFieldPreview() {
    QuadabexTheme {
        // Renders the knowledge-point step open, with both options selected and the summary
        // already filled in, so the multi-select look can be checked without any state.
        CascadeSelectField(
            stage = "高中",
            subject = "数学",
            subjectId = "math",
            knowledgePointSummary = "函数 +2",
            stageOptions = listOf(CascadeOption("高中", "高中")),
            subjectOptions = listOf(CascadeOption("math", "数学")),
            knowledgePointOptions = listOf(
                CascadeOption("function", "函数"),
                CascadeOption("trigonometric_function", "三角函数"),
            ),
            activeLevel = 2,
            selectedKnowledgePointIds = setOf("function", "trigonometric_function"),
            onEditStage = {},
            onEditSubject = {},
            onEditKnowledgePoints = {},
            onSelectStage = {},
            onSelectSubject = {},
            onToggleKnowledgePoint = {},
            onCollapse = {},
        )
    }
}

/*
 * Calls CascadeSelectField with fixed book, subject and direction options and no-op callbacks, so
 * the field renders without real state.
 */
/**
 * The selectedSubjectId "math-high" equals the id of the only subject option, and selectedSubject
 * repeats that option's label.
 */
private val cascadeSelectFieldDemo: @Composable () -> Unit = { CascadeSelectField(
    stage = "高中",
    subject = "数学",
    subjectId = "math-high",
    knowledgePointSummary = "选择知识点",
    stageOptions = listOf(CascadeOption("高中", "高中"), CascadeOption("初中", "初中")),
    subjectOptions = listOf(CascadeOption("math-high", "数学")),
    knowledgePointOptions = listOf(CascadeOption("derivative", "导数计算")),
    activeLevel = 2,
    selectedKnowledgePointIds = emptySet(),
    onEditStage = {},
    onEditSubject = {},
    onEditKnowledgePoints = {},
    onSelectStage = {},
    onSelectSubject = {},
    onToggleKnowledgePoint = {},
    onCollapse = {}
) }
