/*
 * Builds the tag and knowledge-point management screen. Tags, subjects and knowledge points live
 * in remembered state that loadClassData fills. The effect that calls it is keyed on tick, and the
 * create, rename and delete tasks all receive tick, so they can drive a reload through it. Three
 * holders decide which dialog shows: creating for a new tag, editing for rename and deleting for
 * the delete confirmation, and each dialog clears its own holder on dismiss. TagEditDialog keeps
 * its own name, error and color state and hands validation to TagEditConfirmAction along with the
 * names the new name must not collide with.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Subject
import com.quadabex.study.data.Tag
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// 分类管理（classes）：标签与各学科知识点
// ─────────────────────────────────────────────────────────────────────────────

private val TagColors = listOf("#90A4AE", "#EF5350", "#FFA726", "#66BB6A", "#42A5F5", "#AB47BC")

/** 分类管理：新建、重命名、删除标签；按学科列出知识点。 */
@Composable
fun P20ClassScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val scope = rememberCoroutineScope()
    // Lists start empty, so until the first load finishes the tag card shows its empty hint and no
    // subject cards appear.
    val tags = remember { mutableStateOf<List<Tag>>(emptyList()) }
    val subjects = remember { mutableStateOf<List<Subject>>(emptyList()) }
    val kps = remember { mutableStateOf<List<Kp>>(emptyList()) }
    // Only read as the key of the load effect below; a new value re-runs loadClassData.
    val tick = remember { mutableIntStateOf(0) }
    // An empty string means no message; the page shows the text only when it is not blank.
    val toast = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    // A non-null tag opens the rename dialog for that tag; deleting works the same way for the
    // delete confirmation.
    val editing = remember { mutableStateOf<Tag?>(null) }
    val deleting = remember { mutableStateOf<Tag?>(null) }

    // Runs when the screen enters composition and again every time tick changes.
    LaunchedEffect(tick.intValue) { loadClassData(repo, tags, subjects, kps) }

    PageScaffold(title = "分类管理", onBack = { nav.popBackStack() }) {
        if (toast.value.isNotBlank()) Text(toast.value, color = MaterialTheme.colorScheme.primary, fontSize = TextSizes.aux)
        CardBox(title = "标签") {
            if (tags.value.isEmpty()) Hint("还没有标签")
            // Each card gets the editing and deleting holders, which is how its buttons open the
            // dialogs below.
            tags.value.forEach { P20ClassScreenCard(it, editing, deleting) }
            PrimaryButton("新建标签", onClick = openCreateClick(creating))
        }
        // Knowledge points are matched to subjects by subjectId, so a point whose subjectId
        // matches no loaded subject appears in no card.
        subjects.value.forEach { s ->
            CardBox(title = s.name) { P20ClassScreenSubject(kps.value.filter { it.subjectId == s.id }) }
        }
    }

    if (creating.value) {
        // The new tag starts with an empty name and the first palette color, and every existing
        // tag name counts as taken.
        TagEditDialog("新建标签", "", TagColors.first(), tags.value.map { it.name }, onDismiss = { creating.value = false }) { name, color ->
            scope.launch { createTagTask(name, repo, color, creating, toast, tick) }
        }
    }
    // The tag being renamed is left out of the taken names, so keeping its current name is not a
    // clash. The color argument is dropped by the `_`, so only the name reaches renameTagTask.
    editing.value?.let { tag ->
        TagEditDialog("重命名标签", tag.name, tag.colorHex, tags.value.filter { it.id != tag.id }.map { it.name }, onDismiss = { editing.value = null }) { name, _ ->
            scope.launch { renameTagTask(name, repo, tag, editing, toast, tick) }
        }
    }
    deleting.value?.let { tag ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("删除标签「${tag.name}」？") },
            text = { Text("题目本身不会删除，只是去掉这个标签。") },
            confirmButton = { TextButton(onClick = launchDeleteTagClick(scope, tag, repo, deleting, toast, tick)) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("取消") } },
        )
    }
}

/** 标签编辑框：名称（至多 12 字，不区分大小写不得重名）与颜色。 */
@Composable
private fun TagEditDialog(
    title: String,
    initialName: String,
    initialColor: String,
    existingNames: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // Seeded once from the initial values; the dialog leaves composition when its holder is
    // cleared, so the next open starts from the initial values again.
    val name = remember { mutableStateOf(initialName) }
    val error = remember { mutableStateOf<String?>(null) }
    val color = remember { mutableStateOf(initialColor) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.s2)) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = TagNameChangeAction(name, error),
                    singleLine = true,
                    isError = error.value != null,
                    supportingText = { error.value?.let { Text(it) } },
                    placeholder = { Text("标签名") },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.s2)) {
                    // Draws one round swatch per palette entry. The selected swatch gets an
                    // outline, and a tap goes through TagColorPickAction.
                    TagColors.forEach { hex ->
                        Box(
                            Modifier.size(28.dp).background(parseHexColor(hex), CircleShape)
                                .then(if (color.value == hex) Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                                .clickable(onClick = TagColorPickAction(hex, color))
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = TagEditConfirmAction(name, existingNames, error, color, onConfirm)) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
