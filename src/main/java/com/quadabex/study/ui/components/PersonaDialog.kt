/*
 * Shows a dialog for persona cards: a list where the user can pick the active card, duplicate,
 * delete or reset one, and a form that edits a single card. The card being edited lives in
 * saveable state as JSON text and is parsed back into a PersonaCard on each recomposition. A
 * second JSON snapshot, taken when editing starts, is compared against it to detect unsaved
 * changes. Every suspending callback runs through one launcher that blocks overlapping calls and
 * shows failures inline. The UI sits in a full-screen dialog whose background is a blurred,
 * downscaled capture of the window behind it.
 */
package com.quadabex.study.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.ui.theme.Dimens
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Lists persona cards and edits one card at a time. Nothing is saved until the
 * user presses Save in the edit view; leaving the edit view with unsaved changes
 * asks for confirmation first. */
@Composable
fun PersonaDialog(
    cards: List<PersonaCard>,
    activeId: String,
    generating: Boolean,
    onSave: suspend (PersonaCard) -> Unit,
    onSelect: suspend (String) -> Unit,
    onDuplicate: suspend (String) -> Unit,
    onDelete: suspend (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means the list view is shown. Keeping the card as a String lets rememberSaveable hold
    // it across configuration changes.
    var editingJson by rememberSaveable { mutableStateOf<String?>(null) }
    // Snapshot taken when editing starts. Unsaved changes are found by comparing this text with
    // editingJson. Typing a letter and deleting it again gives the same text when json() is
    // deterministic, so no confirmation is asked.
    var baselineJson by rememberSaveable { mutableStateOf<String?>(null) }
    // These four flags use plain remember, so a recreated activity starts with no error, not busy
    // and no discard prompt open.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    // Records whether the pending discard came from closing the whole window or only from leaving
    // the edit view.
    var discardClosesWindow by remember { mutableStateOf(false) }
    // Id of the card waiting for delete confirmation; a non-null value shows the confirmation
    // dialog.
    var deleting by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Parsed again on every recomposition. getString throws when id or name is absent, while the
    // other fields fall back to defaults such as "medium" and revision 0. The positional arguments
    // must follow PersonaCard's constructor order.
    val editing = editingJson?.let {
        val item = JSONObject(it)
        PersonaCard(
            item.getString("id"), item.getString("name"), item.optString("identity"),
            item.optString("nickname"), item.optString("traits"), item.optString("responseLength", "medium"),
            item.optString("avoid"), item.optString("background"), item.optInt("revision"),
        )
    }
    // Baseline and working copy start from the same serialization, so a freshly opened card counts
    // as unchanged until a field is edited.
    fun edit(card: PersonaCard) {
        baselineJson = card.json()
        editingJson = card.json()
        error = null
    }
    // Ignored while an action runs. With no unsaved edits it either dismisses the dialog or
    // returns to the list. With unsaved edits it only raises the discard prompt.
    fun closeOrList(closeWindow: Boolean) {
        if (busy) return
        if (editingJson != null && editingJson != baselineJson) {
            // Unsaved changes: ask before discarding and remember whether
            // discarding should also close the whole dialog.
            discardClosesWindow = closeWindow
            confirmDiscard = true
        } else if (closeWindow) onDismiss() else {
            editingJson = null
            error = null
        }
    }
    // Runs one suspending operation at a time and reports its failure inline.
    fun action(block: suspend () -> Unit) {
        // Drops the request while another action is running, so a double tap on Save or a radio
        // button launches only one call.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                error = e.message ?: "保存失败，请重试"
            } finally {
                // Runs on success, failure and cancellation alike, so the controls are always
                // re-enabled.
                busy = false
            }
        }
    }
    // Back presses and taps outside the card also pass through closeOrList, so unsaved edits still
    // trigger the prompt.
    FrostedPersonaWindow(onDismiss = { closeOrList(closeWindow = true) }) {
            Row(Modifier.fillMaxWidth().padding(horizontal = Dimens.S2), verticalAlignment = Alignment.CenterVertically) {
                // The back arrow appears only in the edit view and leads to the list, not to
                // closing the dialog.
                if (editing != null) {
                    IconButton(
                        onClick = { closeOrList(closeWindow = false) },
                        enabled = !busy,
                    ) { Icon(Icons.Filled.ArrowBack, contentDescription = "取消编辑人格卡") }
                }
                // Revision 0 marks a card that has never been saved. A reset default card keeps
                // its stored revision, so it is titled as an edit.
                Text(
                    when {
                        editing == null -> "人格卡"
                        editing.revision == 0 -> "新建人格卡"
                        else -> "编辑人格卡"
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = if (editing == null) Dimens.S3 else 0.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (editing == null) {
                    // A new card gets a random UUID, empty text fields, "medium" length and
                    // revision 0. Nothing is stored until Save succeeds.
                    IconButton(
                        onClick = { edit(PersonaCard(UUID.randomUUID().toString(), "", "", "", "", "medium", "", "", 0)) },
                        enabled = !busy,
                    ) { Icon(Icons.Filled.Add, contentDescription = "新建人格卡") }
                }
                IconButton(
                    onClick = { closeOrList(closeWindow = true) },
                    enabled = !busy,
                ) { Icon(Icons.Filled.Close, contentDescription = "关闭人格卡") }
            }
            Divider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
            )
            // weight(1f, false) lets the scrolling area shrink to its content but never push the
            // error text or footer off screen.
            Column(
                Modifier.weight(1f, false).verticalScroll(rememberScrollState())
                    .padding(Dimens.S4),
                verticalArrangement = Arrangement.spacedBy(Dimens.S3),
            ) {
                if (editing == null) {
                    cards.forEach { card ->
                        Column(Modifier.fillMaxWidth().padding(vertical = Dimens.S1)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Selecting is blocked while generating as well as while busy, so
                                // the active card cannot change mid-generation.
                                RadioButton(card.id == activeId, {
                                    action { onSelect(card.id) }
                                }, enabled = !busy && !generating)
                                Column(
                                    Modifier.weight(1f).clickable(enabled = !busy && !generating) {
                                        action { onSelect(card.id) }
                                    },
                                ) {
                                    Text(
                                        card.name, maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                    if (card.identity.isNotBlank()) {
                                        Text(
                                            card.identity, maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                                if (card.id == activeId) {
                                    Text(
                                        "使用中",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top,
                            ) {
                                IconButton(
                                    onClick = { edit(card) }, enabled = !busy,
                                ) { Icon(Icons.Filled.Edit, contentDescription = "编辑${card.name}") }
                                IconButton(
                                    onClick = { action { onDuplicate(card.id) } },
                                    enabled = !busy,
                                ) { Icon(Icons.Filled.AddCircle, contentDescription = "复制${card.name}") }
                                // The card with this id cannot be deleted. Its slot offers a reset
                                // instead, which opens the editor with the default values and the
                                // card's current revision. The reset is only stored if the user
                                // then saves.
                                if (card.id == "companion-default") {
                                    IconButton(
                                        onClick = {
                                            edit(PersonaCard.DEFAULT.copy(revision = card.revision))
                                        },
                                        enabled = !busy,
                                    ) { Icon(Icons.Filled.Refresh, contentDescription = "恢复默认人格卡") }
                                } else {
                                    // Only marks the card for deletion; the delete runs after the
                                    // confirmation dialog.
                                    IconButton(
                                        onClick = { deleting = card.id },
                                        enabled = !busy && !generating,
                                    ) { Icon(Icons.Filled.Delete, contentDescription = "删除${card.name}") }
                                }
                            }
                            Divider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                        }
                    }
                } else {
                    // Each keystroke writes a new JSON string built from editing, the card parsed
                    // in this composition, with one field replaced.
                    PersonaField("名字", editing.name, 24, busy) {
                        editingJson = editing.copy(name = it).json()
                    }
                    PersonaField("身份", editing.identity, 80, busy) { editingJson = editing.copy(identity = it).json() }
                    PersonaField("对你的称呼", editing.nickname, 24, busy) {
                        editingJson = editing.copy(nickname = it).json()
                    }
                    PersonaField("性格", editing.traits, 200, busy, 2) {
                        editingJson = editing.copy(traits = it).json()
                    }
                    Column {
                        Text("回复长度", style = MaterialTheme.typography.labelLarge)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Dimens.S2),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each pair in LENGTHS supplies a stored value and a chip label. A
                            // chip is shown selected when its value equals the card's
                            // responseLength.
                            PersonaCard.LENGTHS.forEach { (value, text) ->
                                FilterChip(
                                    editing.responseLength == value,
                                    { editingJson = editing.copy(responseLength = value).json() },
                                    { Text(text) }, Modifier.weight(1f), enabled = !busy,
                                )
                            }
                        }
                    }
                    PersonaField("避免的表达", editing.avoid, 200, busy, 2) { editingJson = editing.copy(avoid = it).json() }
                    PersonaField("背景描述", editing.background, 1000, busy, 3) {
                        editingJson = editing.copy(background = it).json()
                    }
                }
            }
            // Shown below the scrolling area, so a failure from the list view or the edit view
            // stays visible.
            error?.let {
                Text(
                    it,
                    Modifier.padding(horizontal = Dimens.S4),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The footer exists only in edit view. current is the card parsed in this composition,
            // and it is what Save sends.
            editing?.let { current ->
                Divider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                Row(
                    Modifier.fillMaxWidth().padding(Dimens.S3),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(
                        onClick = { closeOrList(closeWindow = false) },
                        enabled = !busy,
                    ) { Text("取消") }
                    // After onSave returns, the form is cleared and the list comes back. If onSave
                    // throws, the lines after it are skipped, so the edits stay and the error is
                    // shown. Save stays disabled while current.validationError() returns a value.
                    Button(
                        onClick = {
                            action {
                                onSave(current)
                                editingJson = null
                                baselineJson = null
                                error = null
                            }
                        },
                        enabled = !busy && current.validationError() == null,
                        colors = ButtonDefaults.buttonColors(contentColor = Color.White),
                    ) { Text(if (busy) "保存中…" else "保存") }
                }
            }
    }
    // Discard clears the edit state and dismisses the dialog too when the prompt came from closing
    // the window. Dismissing or "continue editing" leaves the form as it was.
    if (confirmDiscard) AlertDialog(
        { confirmDiscard = false },
        {
            TextButton(
                onClick = {
                    confirmDiscard = false
                    editingJson = null
                    baselineJson = null
                    error = null
                    if (discardClosesWindow) onDismiss()
                },
            ) { Text("放弃") }
        },
        dismissButton = {
            TextButton(
                { confirmDiscard = false },
            ) { Text("继续编辑") }
        },
        title = { Text("放弃未保存的修改？") },
    )
    // The confirmation closes before the delete is launched, and any failure appears through the
    // shared error text.
    deleting?.let { id -> AlertDialog(
        { deleting = null },
        {
            TextButton(
                onClick = {
                    deleting = null
                    action { onDelete(id) }
                },
            ) { Text("删除") }
        },
        dismissButton = {
            TextButton(
                { deleting = null },
            ) { Text("取消") }
        },
        title = { Text("删除人格卡？") },
        text = { Text("删除后无法恢复。") },
    ) }
}

@Composable
private fun PersonaField(
    label: String, value: String, limit: Int, readOnly: Boolean,
    lines: Int = 1, onChange: (String) -> Unit,
) = OutlinedTextField(
    value = value,
    onValueChange = onChange,
    label = { Text(label) },
    supportingText = {
        Text(
            "${value.length}/$limit",
            Modifier.fillMaxWidth(), textAlign = TextAlign.End,
        )
    },
    enabled = !readOnly,
    isError = value.length > limit, singleLine = lines == 1,
    maxLines = maxOf(lines, 4), minLines = lines,
    colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.38f),
        unfocusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.22f),
    ),
    modifier = Modifier.fillMaxWidth(),
)

/**
 * A self-drawn frosted dialog. The root view is captured once, downsampled and
 * blurred off the main thread, and used as the dialog's background.
 */
@Composable
private fun FrostedPersonaWindow(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The root view is the whole window content behind this dialog, and it is the image that gets
    // captured.
    val view = LocalView.current
    val root = view.rootView
    val context = LocalContext.current.applicationContext
    val density = LocalDensity.current
    // Keyed on root, so the capture and blur happen once per root view. backdrop stays null until
    // the blur finishes or when capture fails.
    val backdrop by produceState<ImageBitmap?>(initialValue = null, root) {
        val source = runCatching {
            // Each side is divided by 8, so a 1080×2400 root gives a 135×300 bitmap and the canvas
            // is scaled by 0.125. coerceAtLeast(1) avoids a zero-sized bitmap or a division by
            // zero when the view has no size yet.
            val scale = 8
            val bitmap = Bitmap.createBitmap(
                (root.width / scale).coerceAtLeast(1), (root.height / scale).coerceAtLeast(1), Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(bitmap)
            canvas.scale(
                bitmap.width / root.width.coerceAtLeast(1).toFloat(),
                bitmap.height / root.height.coerceAtLeast(1).toFloat(),
            )
            // Drawing happens in the producer's context before the switch to Default. Any
            // exception here is caught by runCatching and leaves the backdrop empty.
            root.draw(canvas)
            bitmap
        }.getOrNull() ?: return@produceState
        // The blur runs on the Default dispatcher. A mutable copy of the capture serves as the
        // output bitmap, and U8_4 matches the ARGB_8888 layout of both bitmaps.
        value = withContext(Dispatchers.Default) {
            val blurred = source.copy(Bitmap.Config.ARGB_8888, true)
            val renderScript = RenderScript.create(context)
            try {
                val input = Allocation.createFromBitmap(renderScript, source)
                val output = Allocation.createFromBitmap(renderScript, blurred)
                ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript)).apply {
                    // Radius is in pixels of the downscaled bitmap, so after the later upscale the
                    // visible blur is several times wider.
                    setRadius(12f)
                    setInput(input)
                    forEach(output)
                }
                // Copies the blurred pixels from the output allocation back into the blurred
                // bitmap before it is wrapped.
                output.copyTo(blurred)
            } finally {
                // The RenderScript context is destroyed even when the blur throws. The source
                // bitmap is recycled only after a successful blur.
                renderScript.destroy()
            }
            source.recycle()
            blurred.asImageBitmap()
        }
    }
    // usePlatformDefaultWidth is off so the card can size itself as a fraction of the screen.
    // decorFitsSystemWindows is off so the dialog window can extend behind the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Re-provides the caller's density inside the dialog's separate composition, so dp sizes
        // match the screen underneath.
        CompositionLocalProvider(LocalDensity provides density) {
            // The full-size outer box turns a tap outside the card into a dismissal, without a
            // ripple.
            Box(
                Modifier.fillMaxSize().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
                contentAlignment = Alignment.Center,
            ) {
                // The card takes 92% of the width and 86% of the height. Its empty click handler
                // consumes taps so they do not reach the outer dismiss box.
                Box(
                    Modifier
                        .fillMaxWidth(0.92f)
                        .fillMaxHeight(0.86f)
                        .clip(MaterialTheme.shapes.extraLarge)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        ),
                ) {
                    // Until the blur is ready only the tinted surface shows. Crop scales the small
                    // bitmap up to cover the whole card.
                    backdrop?.let {
                        Image(it, contentDescription = null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                    }
                    // A 70%-opaque surface colour over the blurred image gives the frosted look
                    // and keeps the text readable.
                    Column(
                        Modifier.matchParentSize().background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)),
                        content = content,
                    )
                }
            }
        }
    }
}
