/*
 * Provides the Compose screens and helpers for study analysis: a knowledge-point tree per subject,
 * a statistics page with charts and an achievement wall, and a paged PDF of wrong questions that
 * can be opened or shared. Both screens follow the same pattern. A remembered repository is
 * queried on the IO dispatcher inside a LaunchedEffect, the results go into remembered state, and
 * a chain of loading, error, empty and content branches decides what is drawn. The knowledge-point
 * screen reloads whenever its tick counter changes, and picking a subject also records it in
 * Session. The statistics screen reloads when its range index or refresh key changes. renderPdf
 * writes the file first; openPdf and sharePdf then pass it to other apps through a FileProvider
 * URI.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.quadabex.study.ai.optText
import com.quadabex.study.ai.optTextAt
import com.quadabex.study.data.AchievementDef
import com.quadabex.study.data.Achievements
import com.quadabex.study.nav.R
import com.quadabex.study.util.now
import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.DailyStatRow
import com.quadabex.study.data.ExportJob
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Snapshot
import com.quadabex.study.data.Subject
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.DividerLine
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.SpacerS
import com.quadabex.study.ui.components.questionSummary
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Lavender
import com.quadabex.study.ui.theme.Mint
import com.quadabex.study.ui.theme.Primary
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.SurfaceAlt
import com.quadabex.study.ui.theme.TextSecondary
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.ui.theme.TextTertiary
import com.quadabex.study.ui.theme.Ty
import com.quadabex.study.util.Dates
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.Pair
import kotlin.math.max
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Segmented selector: one equally weighted card per option, the selected one highlighted.
@Composable
internal fun SegRow(options: List<String>, selected: Int, onSelect: (Int) -> Unit) = Row(
    Modifier.fillMaxWidth().padding(vertical = Dimens.s1),
    horizontalArrangement = Arrangement.spacedBy(Dimens.s2),
    verticalAlignment = Alignment.Top
) {
    // Every option gets weight 1f, so all cards share the width equally whatever their text
    // length. Selection is matched by index, so a selected value outside the list highlights
    // nothing, and onSelect reports the index rather than the label.
    options.forEachIndexed { i, s ->
        val on = i == selected
        Card(
            Modifier.weight(1f).clickable { onSelect(i) }, Shapes.chip,
            colors = CardDefaults.cardColors(containerColor = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Text(
                s, Modifier.fillMaxWidth().padding(vertical = Dimens.s2),
                color = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = TextSizes.aux, textAlign = TextAlign.Center
            )
        }
    }
}

// The HBar composable draws a labelled horizontal bar filled in proportion to a value,
// with an optional click handler.
@Composable
private fun HBar(label: String, value: Int, max: Int, color: Color, onClick: (() -> Unit)? = null) {
    // The fill ratio is 0 when max is zero or negative, which avoids dividing by zero, and it is
    // clamped so values above max fill the whole track. Example: value 3, max 12 gives 0.25 of the
    // width.
    val r = if (max <= 0) 0f else (value.toFloat() / max).coerceIn(0f, 1f)
    // The clickable modifier is chained in only when a handler is given, so bars without one take
    // no clicks.
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable { onClick() } else Modifier).padding(vertical = Dimens.s1)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = TextSizes.aux, maxLines = 1)
            Text(value.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.aux)
        }
        Spacer(Modifier.height(Dimens.s1))
        Box(Modifier.fillMaxWidth().height(Dimens.s2).background(MaterialTheme.colorScheme.surfaceVariant, Shapes.chip)) {
            // The fill box is drawn only for a positive ratio, so a zero value leaves just the
            // empty track.
            if (r > 0f) Box(Modifier.fillMaxWidth(r).height(Dimens.s2).background(color, Shapes.chip))
        }
    }
}

/**
 * Draws a compact column chart in which the largest value fills the full height and the others
 * scale against it. An empty list gives max 0 and draws no columns.
 */
@Composable
internal fun MiniBars(values: List<Int>, color: Color, height: Dp = 56.dp) {
    val max = values.maxOrNull() ?: 0
    Row(
        Modifier.fillMaxWidth().height(height),
        horizontalArrangement = Arrangement.spacedBy(Dimens.s1),
        verticalAlignment = Alignment.Bottom
    ) {
        values.forEach { v ->
            val frac = if (max <= 0) 0f else (v.toFloat() / max).coerceIn(0f, 1f)
            // Each value gets an equal-width slot, and its bar is anchored to the bottom. Example:
            // values [2, 4, 8] give height fractions 0.25, 0.5 and 1. Negative values clamp to 0.
            Box(
                Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.BottomCenter
            ) {
                Box(
                    Modifier.fillMaxWidth().fillMaxHeight(frac)
                        .background(color.copy(alpha = 0.85f), RoundedCornerShape(topStart = Dimens.s1, topEnd = Dimens.s1))
                )
            }
        }
    }
}

/**
 * The caller's modifier is applied before the padding, so a weight passed from a Row takes effect
 * and the padding becomes outer spacing around the card.
 */
@Composable
internal fun MetricCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.padding(Dimens.s1),
        shape = Shapes.card,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(Dimens.elevationCard)
    ) {
        // The large value sits above its smaller label.
        Column(Modifier.padding(Dimens.s4)) {
            Text(
                value,
                fontSize = TextSizes.statNumber,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = TextSizes.note
            )
        }
    }
}

/**
 * The label column takes all width left over by the Switch. The secondary line is skipped only for
 * null, so an empty string still adds an empty Text.
 */
@Composable internal fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, sub: String? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = Dimens.s1), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Text(label, fontSize = TextSizes.body); if (sub != null) Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.note) }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

// Builds the subject's knowledge-point tree, attaching each point's aggregated totals (0 when none)
internal fun buildKpTree(repo: Repo, subjectId: String): List<KpTreeRowData> {
    // A blank subject id returns an empty tree without querying the repository.
    if (subjectId.isBlank()) return emptyList()
    val flat = repo.kps(subjectId)
    // Aggregates are indexed by knowledge-point id. If an id appears twice, associateBy keeps the
    // last entry.
    val agg = repo.kpAggregates(subjectId).associateBy { it.first.id }
    // Rows are grouped by parentId, so root points (null parent) are found by build(null), because
    // parent?.id is null there. A point whose parentId matches no loaded point is never reached.
    val byParent = flat.groupBy { it.parentId }
    // Builds the tree depth-first: each point's children are built by recursing with that point as
    // the parent.
    fun build(parent: Kp?): List<KpTreeRowData> = (byParent[parent?.id]
        ?: emptyList()).map { kp ->
        val (_, totalMs, dayCount) = agg[kp.id] ?: Triple(kp, 0, 0)
        KpTreeRowData(kp, totalMs, dayCount, build(kp))
    }
    return build(null)
}

// One row of the knowledge-point tree; child rows are drawn recursively when expanded.
@Composable
private fun KpTreeRow(
    data: KpTreeRowData,
    depth: Int,
    expandedIds: Set<String>,
    onToggle: (String) -> Unit,
    onOpenBook: (Kp) -> Unit,
) {
    // Only rows with children get the expand/collapse button. Expansion is looked up by id in the
    // caller-owned set, so this row keeps no state of its own.
    val hasChildren = data.children.isNotEmpty()
    val expanded = data.kp.id in expandedIds
    // Indentation grows by 18dp per level, so depth 2 is inset by 36dp. Tapping the row opens
    // practice for the point, while the arrow button handles its own click and only toggles
    // expansion.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (18 * depth).dp)
            .clickable { onOpenBook(data.kp) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasChildren) {
            IconButton(onClick = { onToggle(data.kp.id) }) {
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
                    contentDescription = if (expanded) "收起${data.kp.name}" else "展开${data.kp.name}",
                )
            }
        } else {
            // The 48dp spacer takes the place of the IconButton, whose default Material3 size is
            // 48dp, so leaf names line up with sibling rows that have an arrow.
            Spacer(modifier = Modifier.width(48.dp))
        }
        // A small chip whose colour comes from kpColor, using the same size and shape as the
        // legend dots.
        Box(
            modifier = Modifier
                .padding(end = Dimens.s2)
                .width(Dimens.s2)
                .height(Dimens.s2)
                .background(kpColor(data.wrong, data.mastery), Shapes.chip),
        )
        Text(
            text = data.kp.name,
            modifier = Modifier.weight(1f),
            fontSize = TextSizes.aux,
            fontWeight = if (depth == 0) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Shows the wrong count and the mastery level, with mastery displayed out of 4.
        Text(
            text = "错 ${data.wrong} 道 · 掌握 ${data.mastery}/4",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = TextSizes.note,
        )
    }
    // Children are drawn only while this id is in expandedIds. They receive the same set and
    // callbacks one level deeper, so toggling any depth updates one shared set.
    if (expanded) {
        data.children.forEach { child ->
            KpTreeRow(
                data = child,
                depth = depth + 1,
                expandedIds = expandedIds,
                onToggle = onToggle,
                onOpenBook = onOpenBook,
            )
        }
    }
}

// Chip colour: grey without wrong answers, otherwise by mastery level.
private fun kpColor(wrong: Int, mastery: Int): Color = when {
    // The branches are checked in order, so no wrong answers wins over any mastery value. Mastery
    // 0–1 takes the second colour, 3 or more the third, and exactly 2 falls to else. Example:
    // wrong 3, mastery 2 gives the last colour.
    wrong <= 0 -> Color(0xFFB0BEC5)
    mastery <= 1 -> Color(0xFFFFB74D)
    mastery >= 3 -> Color(0xFF81C784)
    else -> Color(0xFF64B5F6)
}

// A horizontally scrolling row of subject chips, where the selected subject is highlighted
// and tapping a chip reports it.
@Composable
internal fun KpSubjectSelector(subjects: List<com.quadabex.study.data.Subject>, selectedId: String, onSelect: (com.quadabex.study.data.Subject) -> Unit) {
    // The horizontal scroll lets many subjects fit without squeezing, and each chip is at least
    // 84dp wide.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = Dimens.s1),
        horizontalArrangement = Arrangement.spacedBy(Dimens.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // The chip is highlighted by id equality with selectedId. A blank selection highlights
        // nothing.
        subjects.forEach { subject ->
            val selected = subject.id == selectedId
            Card(
                modifier = Modifier
                    .widthIn(min = 84.dp)
                    .clickable { onSelect(subject) },
                shape = Shapes.chip,
                colors = CardDefaults.cardColors(
                    containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                Text(
                    subject.name,
                    Modifier.padding(horizontal = Dimens.s3, vertical = Dimens.s2),
                    color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = TextSizes.aux,
                    maxLines = 1,
                )
            }
        }
    }
}

/** 本次运行中在知识点图谱里最近选中的学科。 */
internal object Session { var currentSubject: String = "" }

/** 去错题本。 */
private fun openWrongBook(nav: NavHostController) = NavigateToBookFromKpAction(nav)()

/** 按知识点进入练习范围页（kp 参数为知识点名称）。 */
private fun openKpPractice(nav: NavHostController, kp: Kp) = nav.navigate(R.practiceScope(kp = Uri.encode(kp.name)))

/**
 * Loads the subjects, keeps one selected, loads its knowledge-point tree and shows it with a
 * legend. Every reload is driven by refreshTick.
 */
@Composable
fun P18KpMapScreen(nav: NavHostController) {
    val repo = rememberRepo()
    // refreshTick is the only key of the LaunchedEffect. Incrementing it cancels any load in
    // progress and starts a fresh one.
    var refreshTick by remember { mutableIntStateOf(0) }
    var subjects by remember { mutableStateOf<List<Subject>>(emptyList()) }
    var selectedSubjectId by remember { mutableStateOf("") }
    var tree by remember { mutableStateOf<List<KpTreeRowData>>(emptyList()) }
    var expandedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Picks the subject in priority order: the session's subject, then the first in the list. A
    // candidate counts only if its id is in the list. Returns "" when the list is empty.
    suspend fun chooseSelectedSubject(list: List<Subject>): String {
        // Reads the subject last picked in this process, which KpSubjectSelector's handler stores
        // in Session.
        val saved = Session.currentSubject
        if (saved.isNotBlank() && list.any { it.id == saved }) return saved
        return list.firstOrNull()?.id.orEmpty()
    }

    // Reruns on every tick change. A run that is still loading is cancelled before the new one
    // starts.
    LaunchedEffect(refreshTick) {
        // Resets the flags at the start, so a stale error from an earlier run is not shown over
        // the new load.
        loading = true
        error = null
        try {
            // Repository calls run on the IO dispatcher. The state assignments that follow run
            // back in the effect's own context.
            val loadedSubjects = withContext(Dispatchers.IO) { repo.subjects() }
            subjects = loadedSubjects
            // Keep the current subject while it still exists, otherwise pick one
            val subjectId = if (selectedSubjectId.isNotBlank() && loadedSubjects.any { it.id == selectedSubjectId }) {
                selectedSubjectId
            } else {
                // Only when the current selection is blank or no longer listed does the code fall
                // back to the Session subject or the first subject.
                withContext(Dispatchers.IO) { chooseSelectedSubject(loadedSubjects) }
            }
            selectedSubjectId = subjectId
            // With no subjects the id is blank, so the tree query is skipped and the empty state
            // appears.
            val loadedTree = if (subjectId.isBlank()) {
                emptyList()
            } else {
                withContext(Dispatchers.IO) { repo.loadKpTree(subjectId) }
            }
            // Expansion is recomputed from the new tree on every load, so ids expanded by hand are
            // reset after each reload or subject switch.
            tree = loadedTree
            // Top-level rows with children start expanded
            expandedIds = tree.filter { it.children.isNotEmpty() }.map { it.kp.id }.toSet()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded run stops quietly and does not report
            // itself as an error.
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to a fixed text.
            error = e.message ?: "读取知识点失败"
        }
        // Reached after success or an ordinary failure. A cancelled run skips it, but the next run
        // sets loading again anyway.
        loading = false
    }

    PageScaffold("知识点图谱", onBack = { nav.popBackStack() }) {
        // The subject row is hidden entirely when no subjects loaded.
        if (subjects.isNotEmpty()) {
            SectionTitle("学科")
            // The new id is stored locally and in Session before the tick is bumped. The effect
            // then finds it in the list and keeps it instead of choosing another.
            KpSubjectSelector(subjects, selectedSubjectId) { subject ->
                selectedSubjectId = subject.id
                Session.currentSubject = subject.id
                refreshTick++
            }
        }
        when {
            // Branch order matters: loading hides everything else, then an error, then the empty
            // state, which also covers a blank subject.
            loading -> LoadingBlock()
            // error is a delegated var, so the non-null assertion re-reads the value just checked.
            error != null -> ErrorCard(error!!)
            tree.isEmpty() -> EmptyState(
                "这个学科还没有错题",
                "去错题本看看",
                onAction = { openWrongBook(nav) },
            )
            else -> {
                SectionTitle("知识点层级")
                // Each root row is followed by a divider. Nested rows are drawn inside KpTreeRow,
                // so dividers separate only top-level groups.
                tree.forEach { row ->
                    KpTreeRow(
                        data = row,
                        depth = 0,
                        expandedIds = expandedIds,
                        onToggle = { kpId ->
                            expandedIds = if (kpId in expandedIds) expandedIds - kpId else expandedIds + kpId
                        },
                        onOpenBook = { kp -> openKpPractice(nav, kp) },
                    )
                    DividerLine()
                }
                // Each legend dot calls kpColor with inputs that hit one branch: (0,0) for no
                // wrong answers, (1,0) for low mastery, (1,2) for the middle branch and (1,3) for
                // high mastery.
                SectionTitle("图例")
                CardBox {
                    LegendDot("没有错题", kpColor(0, 0))
                    LegendDot("掌握 0–1", kpColor(1, 0))
                    LegendDot("掌握 2", kpColor(1, 2))
                    LegendDot("掌握 3–4", kpColor(1, 3))
                    Text("点知识点练这一点；点箭头展开或收起。", fontSize = TextSizes.note)
                }
            }
        }
        // Bottom spacing after all branches, including loading and error.
        Spacer(Modifier.height(Dimens.s6))
    }
}

// State readers and writers used by the KP map screen.
internal fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * Each of these helpers returns or assigns a single state holder's value.
 */
private fun readSubjectsState(state: MutableState<List<Subject>>): List<Subject> {
    return state.value
}

private fun readStringState(state: MutableState<String>): String {
    return state.value
}

private fun readKpTreeRows(state: MutableState<List<KpTreeRowData>>): List<KpTreeRowData> {
    return state.value
}

internal fun readStringSet(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Assigns straight to value, the same as writing through a delegated var.
 */
private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringStateAgain(state: MutableState<String>): String {
    return state.value
}

/**
 * Legend swatch sized like the chip in KpTreeRow, so colours in the legend and the tree look the
 * same.
 */
@Composable
private fun LegendDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.padding(end = Dimens.s2).width(Dimens.s2).height(Dimens.s2).background(color, Shapes.chip))
        Text(label, fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Wraps text one character at a time, which works for text without spaces. A character that pushes
 * the measured width past maxWidth starts the next line. Example with room for three characters:
 * "abcde" gives "abc" and then "de".
 */
private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
    val lines = mutableListOf<String>()
    // Explicit newlines always break. An empty paragraph is kept as a blank line, so blank lines
    // survive in the output.
    text.split("\n").forEach { paragraph ->
        if (paragraph.isEmpty()) { lines.add(""); return@forEach }
        val b = StringBuilder()
        for (ch in paragraph) {
            b.append(ch)
            // The length > 1 check keeps at least one character per line, so a single character
            // wider than maxWidth still gets its own line and no line is ever empty.
            if (b.length > 1 && paint.measureText(b.toString()) > maxWidth) {
                val last = b[b.length - 1]; b.deleteCharAt(b.length - 1)
                lines.add(b.toString()); b.clear(); b.append(last)
            }
        }
        if (b.isNotEmpty()) lines.add(b.toString())
    }
    return if (lines.isEmpty()) listOf("") else lines
}

/** options JSON -> "A. 选项" 行列表 */
private fun parseOptionLines(raw: String): List<String> {
    // Blank input and unparsable JSON both give no option lines, so a malformed options field
    // simply prints no choices.
    if (raw.isBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                // Non-object entries and entries with blank content are skipped. An entry without
                // a key gets a bullet prefix. Example: key "A" with content "3" gives "A. 3".
                val o = arr.optJSONObject(i) ?: continue
                val c = o.optText("content").orEmpty()
                if (c.isBlank()) continue
                val k = o.optText("key").orEmpty()
                add(if (k.isBlank()) "· $c" else "$k. $c")
            }
        }
    } catch (e: Exception) { emptyList() }
}

/** steps JSON -> "标题：内容" 行列表 */
private fun parseStepLines(raw: String?): List<String> {
    // Null or blank steps give an empty list, which renderPdf turns into its "no analysis" line.
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i)
                // Plain string entries are added as they are, through optTextAt. A null result
                // from it adds nothing.
                if (o == null) {
                    arr.optTextAt(i)?.let { add(it) }
                    continue
                }
                val t = o.optText("title").orEmpty()
                val c = o.optText("content").orEmpty()
                // Title and content are joined with a full-width colon after blanks are dropped,
                // so a step with only a title prints just the title.
                val line = listOf(t, c).filter { it.isNotBlank() }.joinToString("：")
                if (line.isNotBlank()) add(line)
            }
        }
    } catch (e: Exception) { emptyList() }
}

/** 用 `android.graphics.pdf.PdfDocument` 直接按字号/作答区/答案解析参数生成错题卷 PDF。 */
internal fun renderPdf(
    file: File,
    questions: List<Question>,
    answers: Map<String, AnswerRow?>,
    opts: PdfOptions,
): Long {
    // fontIdx 0 and 2 pick the small and large sizes, and any other index uses 11. Line height is
    // 1.6 times the font size, so 11 gives 17.6.
    val fontSize = when (opts.fontIdx) { 0 -> 9.5f; 2 -> 13f; else -> 11f }
    val lineH = fontSize * 1.6f
    // This grey paint is used only for the header, footer and rule line.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(0x60, 0x60, 0x60); textSize = 9f; strokeWidth = 0.6f }
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK; textSize = 15f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK; textSize = fontSize }
    val mutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(0x37, 0x47, 0x4F); textSize = fontSize * 0.92f }

    // The page is A4 in PDF points (595×842). Content runs from y 64 to 788, and the 46pt side
    // margins leave 503pt of text width.
    val top = 64f; val bottom = 842f - 54f; val left = 46f
    val maxWidth = 595f - left * 2

    val doc = PdfDocument()
    var pageNo = 0
    var page: PdfDocument.Page? = null
    var canvas: Canvas? = null
    var y = top

    // Finishes the open page before starting the next, because PdfDocument allows only one
    // unfinished page at a time. It also resets y to the top margin. The header at y 34 and the
    // footer at y 818 lie outside the content band, so body text never overlaps them.
    fun startPage() {
        page?.let { doc.finishPage(it) }
        pageNo++
        val info = PdfDocument.PageInfo.Builder(595, 842, pageNo).create()
        page = doc.startPage(info)
        canvas = page!!.canvas; y = top
        if (opts.headerFooter) {
            val c = canvas!!
            c.drawText("无悔 · 错题卷", left, 34f, paint)
            // The date is formatted when each page starts, using the current device time.
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            // Right-aligned by placing the text at the right margin minus its measured width. The
            // page number below is placed the same way.
            c.drawText(dateStr, 595f - left - paint.measureText(dateStr), 34f, paint)
            c.drawLine(left, 42f, 595f - left, 42f, paint)
            val footerY = 842f - 24f
            c.drawText("仅供个人学习使用", left, footerY, paint)
            val pn = "第 $pageNo 页"
            c.drawText(pn, 595f - left - paint.measureText(pn), footerY, paint)
        }
    }
    // Starts a new page when a step of height h would pass the bottom limit.
    fun ensureSpace(h: Float) { if (y + h > bottom) startPage() }
    // y is advanced before drawing because drawText positions text by its baseline, so each line's
    // glyphs sit inside the height just reserved.
    fun drawLine(text: String, p: Paint, extra: Float = 0f) {
        val h = lineH + extra
        ensureSpace(h); y += h; canvas?.drawText(text, left, y, p)
    }

    try {
        // The first page must exist before any drawing, since canvas is null until startPage runs.
        startPage()
        ensureSpace(30f); y += 24f
        // The title names the total number of questions on the paper.
        canvas?.drawText("错题练习卷（共 ${questions.size} 题）", left, y, titlePaint)
        y += 10f

        questions.forEachIndexed { idx, q ->
            val stem = (q.stem.takeIf { it.isNotBlank() } ?: q.stemPlain)
            // A stem whose summary comes out blank is printed with a placeholder pointing to the
            // original image.
            val summary = questionSummary(stem).ifBlank { "（图片题，请查看原题图片）" }
            val stemLines = wrapText("${idx + 1}. $summary", bodyPaint, maxWidth)
            val optLines = parseOptionLines(q.optionsJson)
            val ans = answers[q.id]

            // The answer line exists only when includeAnswer is on. A missing or blank final
            // answer prints a placeholder.
            val ansText = if (opts.includeAnswer) "答案：${ans?.finalAnswer?.takeIf { it.isNotBlank() } ?: "暂无答案"}" else ""
            // Steps are numbered under a heading. Example: steps ["a", "b"] give the lines "解析：",
            // "  1) a" and "  2) b".
            val analysisLines: List<String> = if (opts.includeAnalysis) {
                val steps = parseStepLines(ans?.stepsJson)
                if (steps.isEmpty()) listOf("解析：暂无解析")
                else listOf("解析：") + steps.mapIndexed { i, s -> "  ${i + 1}) $s" }
            } else emptyList()

            val blankLines = opts.blankLines
            val gapH = blankLines * 26f
            val blockH = stemLines.size * lineH + optLines.size * lineH + (if (ansText.isNotBlank()) 2f + lineH else 0f) + analysisLines.size * lineH + gapH + 10f
            // Moves the question to a fresh page when it won't fit, unless y is still within 40pt
            // of the top. A block taller than a page is then split line by line through
            // ensureSpace.
            if (y + blockH > bottom && y > top + 40) startPage()

            stemLines.forEach { drawLine(it, bodyPaint) }
            optLines.forEach { drawLine(it, bodyPaint) }
            if (ansText.isNotBlank()) drawLine(ansText, mutedPaint, 2f)
            analysisLines.forEach { drawLine(it, mutedPaint) }
            // 预留手写作答区
            for (i in 0 until blankLines.coerceIn(0, 20)) { ensureSpace(26f); y += 26f }
            // Fixed gap before the next question.
            y += 8f
        }

        // The last page is still open here, and it must be finished before writeTo.
        page?.let { doc.finishPage(it) }
        // use closes the output stream even if writing throws.
        FileOutputStream(file).use { doc.writeTo(it) }
    } finally {
        // Closing releases the document's native buffers also when drawing or writing failed.
        doc.close()
    }
    // Returns the written file's size in bytes.
    return file.length()
}

/** 通过 FileProvider 用系统 PDF 阅读器打开。 */
internal fun openPdf(ctx: Context, path: String) {
    // A file that no longer exists is reported as IllegalArgumentException with a short message.
    val f = File(path)
    if (!f.exists()) throw IllegalArgumentException("文件已删除")
    // getUriForFile needs a FileProvider registered under the package name plus ".fileprovider",
    // with a path that covers this file. Otherwise it throws.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        // The read grant lets the viewer open the content URI. NEW_TASK allows starting from a
        // context that is not an Activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Throws ActivityNotFoundException if no app can view PDFs.
    ctx.startActivity(intent)
}

/**
 * Shares the file through the system chooser, with the same existence check and URI handling as
 * openPdf.
 */
internal fun sharePdf(ctx: Context, path: String) {
    val f = File(path)
    if (!f.exists()) throw IllegalArgumentException("文件已删除")
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    // The PDF goes in as a stream extra, and the read grant is set on the inner intent that
    // carries the URI.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Only the chooser intent needs NEW_TASK, for contexts that are not Activities.
    ctx.startActivity(Intent.createChooser(intent, "分享错题卷").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * One achievement tile. Unlocked tiles use the primary colour and a filled star. Locked tiles are
 * drawn in a fixed grey with the achievement's hint.
 */
@Composable
private fun AchievementCell(
    def: AchievementDef,
    unlocked: Boolean,
    unlockedAt: Long?,
    modifier: Modifier = Modifier,
) {
    val tint = if (unlocked) MaterialTheme.colorScheme.primary
    else Color(0xFF9E9E9E)
    val cellBg = if (unlocked) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    Column(
        modifier = modifier
            .padding(end = Dimens.s2, bottom = Dimens.s2)
            .background(cellBg, Shapes.button)
            .padding(horizontal = Dimens.s2, vertical = Dimens.s2),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (unlocked) "★" else "☆",
                color = tint,
                fontSize = TextSizes.aux,
            )
            Spacer(Modifier.width(Dimens.s1))
            Text(
                text = def.title,
                color = tint,
                fontSize = TextSizes.aux,
                fontWeight = if (unlocked) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Unlocked with a time shows the day key, unlocked without a time shows only the status,
        // and locked shows the hint.
        val caption = if (unlocked) {
            unlockedAt?.let { "已解锁 · ${Dates.dayKey(it)}" } ?: "已解锁"
        } else {
            def.hint
        }
        Text(
            text = caption,
            color = if (unlocked) MaterialTheme.colorScheme.onSurfaceVariant else Color(0xFF9E9E9E),
            fontSize = TextSizes.note,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Learning statistics screen: loads the figures for the chosen range in an effect and lays out the cards.
@Composable
fun P26StatsScreen(nav: NavHostController) {
    // Statistics screen for the chosen range. The figures come from loadStats, which writes
    // straight into the state holders created below.
    val repo = rememberRepo()
    var refreshKey by remember { mutableIntStateOf(0) }
    // The range is kept as a MutableIntState object because loadStats receives the holder itself.
    // rangeIndex delegates to it so the UI reads and writes the same state.
    val rangeState = remember { mutableIntStateOf(0) }
    var rangeIndex by rangeState // 0:7天 1:30天 2:全部
    // Each result is held as a state object and exposed through a read-only delegate. loadStats
    // fills the object, and the UI reads the delegate.
    val snapshotState = remember { mutableStateOf<Snapshot?>(null) }
    val snapshot by snapshotState
    val statsState = remember { mutableStateOf(listOf<DailyStatRow>()) }
    val stats by statsState
    val subjectDistState = remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    val subjectDist by subjectDistState
    val causeDistState = remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    val causeDist by causeDistState
    val achievementsState = remember { mutableStateOf(setOf<String>()) }
    val achievements by achievementsState
    val achievementTimesState = remember { mutableStateOf(mapOf<String, Long>()) }
    val achievementTimes by achievementTimesState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Changing the range or the refresh key cancels the running load and starts another.
    LaunchedEffect(refreshKey, rangeIndex) {
        loading = true; error = null
        try {
            // 快照、每日统计、学科与错因分布、成就与解锁时间
            withContext(Dispatchers.IO) {
                // All eight holders are passed in and filled inside this IO block.
                loadStats(repo, snapshotState, rangeState, statsState, subjectDistState, causeDistState, achievementsState, achievementTimesState)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded load does not show an error.
            throw e
        } catch (e: Exception) { error = e.message ?: "读取统计失败" }
        loading = false
    }

    // The "all" range (index 2) takes the total from the snapshot. Other ranges sum the daily
    // added counts.
    val recorded = if (rangeIndex == 2) snapshot?.totalQuestions ?: 0 else stats.sumOf { it.added }
    val reviewed = stats.sumOf { it.reviewed }
    val correct = stats.sumOf { it.correct }
    // Integer percentage, truncated: 7 correct of 9 reviews gives 77. With no reviews it is 0
    // instead of dividing by zero.
    val rate = if (reviewed > 0) correct * 100 / reviewed else 0
    val streak = snapshot?.streak ?: 0

    PageScaffold("学习统计", { nav.popBackStack() }) {
        // Selecting a segment writes rangeIndex, which is an effect key, so it reloads the
        // figures.
        SegRow(listOf("7 天", "30 天", "全部"), rangeIndex) { rangeIndex = it }
        when {
            loading -> LoadingBlock()
            error != null -> ErrorCard(error!!)
            else -> {
                Row(Modifier.fillMaxWidth()) {
                    MetricCard("录入错题", recorded.toString(), Modifier.weight(1f))
                    MetricCard("复习次数", reviewed.toString(), Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth()) {
                    MetricCard("正确率", rate.toString() + "%", Modifier.weight(1f))
                    MetricCard("连续天数", "$streak 天", Modifier.weight(1f))
                }
                // The encouragement hint appears only when both recorded and reviewed are zero.
                if (reviewed == 0 && recorded == 0) Hint("这一时间段还没有学习记录，慢慢来")

                SectionTitle("趋势（每天）")
                CardBox { trendContent(stats) }

                SectionTitle("学科分布")
                CardBox { subjectContent(subjectDist, nav) }

                SectionTitle("错因分布")
                CardBox { causeContent(causeDist, nav) }

                SectionTitle("成就墙")
                CardBox { achievementContent(achievements, achievementTimes) }

                SpacerS(8)
                Hint("统计仅基于本机数据")
            }
        }
        Spacer(Modifier.height(Dimens.s6))
    }
}

/**
 * Grouped daily columns for added, reviewed and correct. Each group is 24dp wide and the row
 * scrolls sideways when days overflow.
 */
@Composable
private fun trendContent(rows: List<DailyStatRow>) {
    if (rows.isEmpty()) { Text("暂无记录", color = TextSecondary, style = Ty.bodySmall); return }
    // All three series share one scale: the largest of the three across all rows, at least 1.
    val maxV = (rows.maxOfOrNull { max(max(it.added, it.reviewed), it.correct) } ?: 1).coerceAtLeast(1)
    val scroll = rememberScrollState()
    Row(Modifier.fillMaxWidth().horizontalScroll(scroll)) {
        for (row in rows) {
            Column(Modifier.width(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth().height(96.dp), verticalAlignment = Alignment.Bottom) {
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                        // Height uses integer division, so maxV 8 and added 3 give 96*3/8 = 36dp.
                        // The reviewed and correct bars follow the same formula.
                        Box(Modifier.fillMaxWidth().height((96 * row.added / maxV).dp).background(Primary))
                    }
                    Spacer(Modifier.width(2.dp))
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                        Box(Modifier.fillMaxWidth().height((96 * row.reviewed / maxV).dp).background(Mint))
                    }
                    Spacer(Modifier.width(2.dp))
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                        Box(Modifier.fillMaxWidth().height((96 * row.correct / maxV).dp).background(Lavender))
                    }
                }
                // The label drops the first five characters of the date string.
                Text(row.date.substring(5), style = Ty.labelSmall, fontSize = 9.sp, maxLines = 1)
            }
        }
    }
}

@Composable
private fun ColumnScope.subjectContent(subjectDist: List<Pair<String, Int>>, nav: NavHostController) {
    // With no subject data, only a note is shown and the function returns early.
    if (subjectDist.isEmpty()) { Text("暂无已判定的错题数据", color = TextSecondary, style = Ty.bodySmall); return }
    // Only the top five are shown, and bars measure against their sum, not the overall total.
    // Example: 5, 3, 2 gives a total of 10, so the first bar fills half.
    val top = subjectDist.take(5); val total = top.sumOf { it.second }
    // Colours are taken from barPalette by index, wrapping past its end. The pie below uses the
    // same mapping, so colours match.
    top.forEachIndexed { i, (name, count) -> HBar(name, count, total, barPalette[i % barPalette.size]) }
    SubjectPieChart(top)
    // Opens the practice-scope route with no knowledge-point argument.
    TextButton(onClick = { nav.navigate(R.practiceScope()) }) { Text("开始点练", style = Ty.labelMedium, color = Primary) }
}

/** 分布图的配色，按序循环取用。 */
private val barPalette = listOf(Primary, Mint, Lavender, Color(0xFFFFB74D), Color(0xFFE57373))

/** 学科占比饼图：每个学科一个扇形，颜色与 [barPalette] 顺序一致。 */
@Composable
private fun SubjectPieChart(parts: List<Pair<String, Int>>) {
    // The total is at least 1 to avoid dividing by zero. Slices start at -90°, the top, and go
    // clockwise. Example: 5, 3, 2 give sweeps of 180°, 108° and 72°.
    val total = parts.sumOf { it.second }.coerceAtLeast(1)
    Canvas(Modifier.padding(vertical = 8.dp).size(120.dp)) {
        var start = -90f
        parts.forEachIndexed { i, (_, count) ->
            val sweep = 360f * count / total
            drawArc(barPalette[i % barPalette.size], start, sweep, useCenter = true)
            start += sweep
        }
    }
}

@Composable
private fun ColumnScope.causeContent(causeDist: List<Pair<String, Int>>, nav: NavHostController) {
    // With no cause data, only a note is shown and the function returns early.
    if (causeDist.isEmpty()) { Text("暂无错因数据", color = TextSecondary, style = Ty.bodySmall); return }
    val top5 = causeDist.take(5)
    // The largest of the five fills the full track and the others scale against it. Example:
    // counts 4 and 2 fill 100% and 50%.
    val maxV = top5.maxOf { it.second }
    top5.forEachIndexed { i, (name, count) ->
        val color = barPalette[i % barPalette.size]
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(color))
            Spacer(Modifier.width(6.dp))
            Text(name, style = Ty.labelMedium, modifier = Modifier.weight(1f))
            Text(count.toString(), style = Ty.labelMedium)
        }
        Box(Modifier.fillMaxWidth().height(8.dp).background(SurfaceAlt)) {
            // The divisor is converted to Float, so the fraction is a real ratio.
            Box(Modifier.fillMaxHeight().fillMaxWidth(count / maxV.coerceAtLeast(1).toFloat()).background(color))
        }
    }
    // Opens the BOOK route.
    TextButton(onClick = { nav.navigate(R.BOOK) }) { Text("查看题目", style = Ty.labelMedium, color = Primary) }
}

@Composable
private fun ColumnScope.achievementContent(achievements: Set<String>, achievementTimes: Map<String, Long>) {
    // The count of all predefined achievements is the denominator of the progress bar.
    val total = Achievements.ALL.size // 预置成就数
    val unlocked = achievements.size
    val progress = if (total > 0) unlocked / total.toFloat() else 0f
    // The progress is converted back to a count against total, so the bar fills unlocked/total of
    // its width.
    HBar("已解锁 $unlocked / $total 枚", (progress * total).toInt(), total, Primary)
    // With nothing unlocked, the first predefined achievement's title is shown as the goal.
    if (unlocked == 0) Text("录下第一道错题后解锁「${Achievements.ALL.first().title}」", style = Ty.bodySmall, color = TextTertiary)
    else {
        // 用解锁时间判断“今天已领 / 待领奖励”
        val today = Dates.startOfDay(now())
        // True when any unlock time falls at or after the start of today.
        val hasNewToday = achievementTimes.values.any { it >= today }
        if (hasNewToday) Text("今天已领新成就奖励", style = Ty.bodySmall, color = TextSecondary, modifier = Modifier.padding(top = 8.dp))
    }
    // Lays out two tiles per row. A trailing single tile gets a spacer of equal weight so it keeps
    // half width.
    Achievements.ALL.chunked(2).forEach { pair ->
        Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            pair.forEach { AchievementCell(it, it.id in achievements, achievementTimes[it.id], Modifier.weight(1f)) }
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

// Small readers and writers for the state of the stats, knowledge-point map and export screens.
private inline fun statsIntValue(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
/**
 * Setters in this group assign intValue or value directly on the holder passed in.
 */
private inline fun setStatsIntValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
internal inline fun statsIndexValue(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
internal inline fun setStatsIndexValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private inline fun statsSnapshotValue(state: androidx.compose.runtime.MutableState<Snapshot>): Snapshot = state.value
internal inline fun setStatsSnapshotValue(state: androidx.compose.runtime.MutableState<Snapshot>, value: Snapshot) { state.value = value }
internal inline fun statsDailyRowsValue(state: androidx.compose.runtime.MutableState<List<DailyStatRow>>): List<DailyStatRow> = state.value
internal inline fun setStatsDailyRowsValue(state: androidx.compose.runtime.MutableState<List<DailyStatRow>>, value: List<DailyStatRow>) { state.value = value }
internal inline fun statsPairsValueA(state: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>): List<Pair<String, Int>> = state.value
internal inline fun setStatsPairsValueA(state: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>, value: List<Pair<String, Int>>) { state.value = value }
internal inline fun statsPairsValueB(state: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>): List<Pair<String, Int>> = state.value
internal inline fun setStatsPairsValueB(state: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>, value: List<Pair<String, Int>>) { state.value = value }
internal inline fun statsKeySetValue(state: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = state.value
internal inline fun setStatsKeySetValue(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal inline fun statsTotalsValue(state: androidx.compose.runtime.MutableState<Map<String, Long>>): Map<String, Long> = state.value
internal inline fun setStatsTotalsValue(state: androidx.compose.runtime.MutableState<Map<String, Long>>, value: Map<String, Long>) { state.value = value }
private inline fun statsFlagValue(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private inline fun setStatsFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private inline fun statsTextValue(state: androidx.compose.runtime.MutableState<String>): String = state.value
private inline fun setStatsTextValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }



/**
 * Writers for the knowledge-point map's state holders, each a direct assignment.
 */
internal inline fun setKpIndexValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private inline fun setKpSubjectsValue(state: androidx.compose.runtime.MutableState<List<Subject>>, value: List<Subject>) { state.value = value }
internal inline fun setKpTextValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private inline fun setKpTreeRowsValue(state: androidx.compose.runtime.MutableState<List<KpTreeRowData>>, value: List<KpTreeRowData>) { state.value = value }
internal inline fun setKpSelectedKeysValue(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { state.value = value }
private inline fun setKpQueryValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

/**
 * Writers for the export screen's state holders, each a direct assignment.
 */
internal inline fun setExportIndexValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
internal inline fun setExportQuestionsValue(state: androidx.compose.runtime.MutableState<List<Question>>, value: List<Question>) { state.value = value }
internal inline fun setExportJobsValue(state: androidx.compose.runtime.MutableState<List<ExportJob>>, value: List<ExportJob>) { state.value = value }
internal inline fun setExportKeysValue(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal inline fun setExportCountValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
internal inline fun setExportPageValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
internal inline fun setExportSizeValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private inline fun setExportNameValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private inline fun setExportPathValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
internal inline fun setExportFormatValue(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
